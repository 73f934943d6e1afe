package oblaria.api.content;

/**
 *
 * Interface for operation actions listening.<br>
 * 
 */
public interface OperationStateListener 
{
    /**
     * This method will be invoked when operation state has changed. <br>
     * @param wrapper {@link Operation} instance that contains new state.
     */
    public void onOperationStateChanged(Operation wrapper);
    /**
     * This method will be invoked when operation changed its progress. <br>
     * @param wrapper {@link Operation} instance that contains new state.
     */
    public void onProgressChanged(Operation wrapper);
}
