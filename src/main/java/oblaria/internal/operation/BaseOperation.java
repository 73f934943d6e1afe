/*
 * Base for queued content operations: a Runnable with a status field, cooperative cancellation and
 * an ordering for a priority queue. run calls the subclass's startOperation unless the operation
 * was cancelled first. Subclasses call checkCanceled between steps, which throws CancelException
 * to unwind, and run then swallows it. The status is volatile, so a cancel from another thread is
 * seen by the worker. compareTo puts higher priority first and, within a priority, earlier
 * creation first.
 */
package oblaria.internal.operation;

import oblaria.api.content.Operation;
import oblaria.internal.utils.Logger;

import java.util.UUID;

public class BaseOperation implements Runnable, Comparable<BaseOperation> {

    public static final int Priority_Low = 0;
    public static final int Priority_Normal = 1;
    public static final int Priority_High = 2;

    private String objID = UUID.randomUUID().toString();

    protected static final int Status_NotStarted = 0;
    protected static final int Status_Started = 1;
    protected static final int Status_Completed = 2;
    protected static final int Status_Cancelled = 3;

    private volatile int status = Status_NotStarted;

    /**
     * Set once at construction; it breaks ties in compareTo.
     */
    private final long timestamp;

    protected int priority = Priority_Low;

    protected Operation contentOperation;
    protected OperationsProcessor processor;

    protected BaseOperation(Operation contentOperation) {
        this.timestamp = System.currentTimeMillis();
        this.contentOperation = contentOperation;
    }

    public Operation getContentOperation() {
        return contentOperation;
    }

    public String getObjID() {
        return objID;
    }

    public int getStatus() {
        return status;
    }

    public boolean isCompleted() {
        return status == Status_Completed;
    }

    /**
     * A completed operation keeps its status, but the processor is notified whenever one is set,
     * even after completion.
     */
    public void setCanceled() {
        if (!isCompleted())
            setStatus(Status_Cancelled);
        if(processor != null)
            processor.cancelOperation(this);
    }

    public void checkCanceled() throws CancelException {
        if (status == Status_Cancelled)
            throw new CancelException();
    }

    protected void startOperation() throws CancelException {

    }

    /**
     * Completed is set whether the operation was cancelled before it started or during the run. A
     * subclass that maps statuses therefore reports Interrupted and then Done.
     */
    @Override
    public void run() {
        Logger.d("Operation started");
        if (status != Status_Cancelled) {
            setStatus(Status_Started);
            try {
                startOperation();
            } catch (CancelException ignored) {
            }
        }
        setStatus(Status_Completed);
        Logger.d("Operation completed");
    }

    protected void setStatus(int status) {
        this.status = status;
    }

    /**
     * Priority 2 against 1 gives -1, so higher priority sorts first. Equal priority and an earlier
     * timestamp also give -1. Equal priority and timestamp give 0.
     */
    @Override
    public int compareTo(BaseOperation another) {
        int res = 0;
        if (this.priority == another.priority) {
            if (this.timestamp != another.timestamp)
                res = (this.timestamp < another.timestamp) ? -1 : 1;
        } else
            res = (this.priority < another.priority) ? 1 : -1;
        return res;
    }

    public final class CancelException extends Exception {
        private static final long serialVersionUID = -2783977247874251242L;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setProcessor(OperationsProcessor processor) {
        this.processor = processor;
    }
}
