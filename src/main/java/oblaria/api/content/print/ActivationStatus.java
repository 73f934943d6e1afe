package oblaria.api.content.print;

//Activation status for Publication and Collection
public enum ActivationStatus {
    /**
     * Full means all parts are active, Partly some, None none, Unavailable that there is nothing
     * to judge.
     */
    Full,
    Partly,
    None,
    Unavailable
}
