/*
 * Runs submitted operations one at a time on a single background worker, in the order given by
 * BaseOperation.compareTo. submit puts an operation in a priority queue and in a tracking list,
 * then wakes the worker through a semaphore. The worker takes the head of the queue, runs it on
 * its own thread and drops it from the list when run returns. The list therefore holds the queued
 * operations plus the one running, which is what getAllOperations and hasOperationInProgress
 * report.
 */
package oblaria.internal.operation;

import oblaria.internal.utils.Logger;
import oblaria.internal.utils.Semaphore;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;

final public class OperationsProcessor {

    private static class QueueProcessingThread extends Thread {

        private final OperationsProcessor parentProcessor;
        private final Semaphore semaphore;

        public QueueProcessingThread(OperationsProcessor parentProcessor) {
            this.parentProcessor = parentProcessor;
            this.semaphore = new Semaphore();
        }

        public void queueUpdated() {
            semaphore.sem_signal();
        }

        public void run() {
            // The reset comes before the emptiness check, so a queueUpdated call made after the
            // check is ordered after the reset and is not cleared by it.
            while(!isInterrupted()) {
                semaphore.sem_reset();
                if (parentProcessor.queue.isEmpty()) {
                    semaphore.sem_wait();
                    continue;
                }
                BaseOperation operation = parentProcessor.queue.poll();
                if (operation == null) {
                    Logger.e("Can't pool operation");
                } else {
                    operation.run();
                    parentProcessor.operations.remove(operation);
                }
            }
        }
    }

    /* Comparator nested class */
    private static class ComparePriority<T extends BaseOperation> implements Comparator<T> {
        public int compare( T object1, T object2 ) {
            return object1.compareTo( object2 );
        }
    }

    private List<BaseOperation> operations = new CopyOnWriteArrayList<BaseOperation>();
    private final PriorityBlockingQueue<BaseOperation> queue = new PriorityBlockingQueue<BaseOperation>(10, new ComparePriority<BaseOperation>());
    private final QueueProcessingThread thread = new QueueProcessingThread(this);

    public OperationsProcessor(boolean blockRecognize)
    {
        thread.start();
    }

    public void submit(BaseOperation operation)
    {
        submit(operation, BaseOperation.Priority_Normal);
    }

    public void submit(BaseOperation operation, int priority)
    {
        // Only queued operations are checked, so an operation the worker has already taken can be
        // submitted again. Priority is set before add because the queue places an element when it
        // is inserted.
        if (!queue.contains(operation)) {
            operation.setProcessor(this);
            operation.setPriority(priority);
            queue.add(operation);
            operations.add(operation);
            thread.queueUpdated();
        }
    }

    public void cancelOperation(BaseOperation operation)
    {
        // An operation being run is no longer in the queue, so this only drops it from the
        // tracking list; its run continues.
        queue.remove(operation);
        operations.remove(operation);
    }

    public void cancelAllOperations() {
        queue.clear();
        operations.clear();
        thread.queueUpdated();
    }

    public List<BaseOperation> getAllOperations() {
        // Wraps the live list each call, so callers see later changes to it; each iteration walks a
        // snapshot, so the worker or a cancel may change the list meanwhile.
        return Collections.synchronizedList(operations);
    }

    /**
     * True while operations are waiting or one is running: the one being run has already been taken
     * from the queue, but it stays tracked until it returns.
     */
    public boolean hasOperationInProgress() {
        return !operations.isEmpty();
    }
}
