package oblaria.api.content;

import oblaria.api.Subscription;
import oblaria.api.content.print.Collection;
import oblaria.api.content.print.Image;
import oblaria.api.content.print.Publication;
import oblaria.internal.model.DataManager;
import oblaria.internal.utils.SystemControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic abstract class for operation types, that object realy made some operations with content manager<br>
 * Cannot be initated directly.<br>
 */
public abstract class Operation extends Subscription<OperationStateListener>
    {
        static
        {
            SystemControl.ensureInitialized();
        }

        public static enum Status
        {
            Invalid,              //! Not initialised state.
            Interrupted,         //! Process was interrupted.
            Prepairing,          //! Process in preparation stage.
            Processing,          //! Process in processing stage.
            Done                 //! Process is done (successful or not).
        }
        //-----------------------------------------------------------------------------------------
        public static enum Error
        {
            None,                   //! No error.
            Internal,               //! Some library system error inside.
            AlreadyActivated,       //! Object for activation is already in activated state.
            AlreadyDeactivated,     //! Object for deactivation is already in deactivated state.
            NotActivated,           //! Operation cannot be executed, while object is not activated.
            NetworkIsNotAvailable,  //! Cannot make request, because no connection.
            NetworkTimeOut,         //! Network request is done, but time out is reached.
            ServerResponse,         //! Server response is invalid.
            NotConnectedToServer    //! No connection to server.
        }
        //-----------------------------------------------------------------------------------------
        static List<Operation> operations = new ArrayList<Operation> ();
        //-----------------------------------------------------------------------------------------
        protected Status status = Status.Invalid;
        protected Progress progress = new Progress();

        protected Publication publication = null;
        protected Collection collection = null;
        protected Image image = null;    

        //! Contains Error code, if operation is finished with error.
        protected Error error = Error.None;

        protected Operation(Publication publication, Collection collection, Image image)
        {
            this.publication = publication;
            this.collection = collection;
            this.image = image;

            // Every operation is listed from construction, even one never scheduled; with
            // autostart false it stays listed until it reaches Done.
            operations.add(this);
        }

        /**
         * Returns publication object is associated with that object
         * @return Publication object
         */ 
        public Publication getPublication()
        {
            return this.publication;
        }

        /**
         * Returns collection object is associated with that object
         * @return Collection object
         */ 
        public Collection getCollection()
        {
            return this.collection;
        }

        /**
         * Returns image object is associated with that object
         * @return Image object
         */ 
        public Image getImage()
        {
            return this.image;
        }

        /**
         * Compares targets by id and ignores type, status and depth; an Activation and a
         * Deactivation of the same image are equal.
         */
        public boolean isEqual(Operation operation)
        {
            return
                (   this.publication == null ?
                        operation.publication == null
                    :
                        operation.publication != null ?
                                this.publication.getId().equals(operation.publication.getId())
                            :
                                false) &&
                (   this.collection == null ?
                        operation.collection == null
                    :
                        operation.collection != null ?
                            this.collection.getId().equals(operation.collection.getId())
                            :
                                false) &&
                    (
                        this.image == null ? 
                            operation.image == null
                        :
                            operation.image != null ?
                                this.image.getId().equals(operation.image.getId())
                                :
                                    false);
        }

        /**
         * Returns {@link Progress} instance.
         * @return {@link Progress} instance.
         */ 
        public Progress getProgress()
        {
            return this.progress;
        }

        // A value of -2 leaves the corresponding count unchanged.
        protected void setProgressCounts(int publicationCount, int collectionCount, int imageCount)
        {
            // -2 means leave this level unchanged. A new count resets its index to -1, so counts
            // 3, -2, -2 give publications 3 of index -1 and leave the rest.
            if ( publicationCount != -2 )
            {
                this.progress.publicationCount = publicationCount;
                this.progress.publicationIndex = -1;
            }

            if ( collectionCount != -2 )
            {
                this.progress.collectionCount = collectionCount;
                this.progress.collectionIndex = -1;
            }

            if ( imageCount != -2 )
            {
                this.progress.imageCount = imageCount;
                this.progress.imageIndex = -1;
            }
        }

        // A value of -2 leaves the corresponding index unchanged.
        protected void setProgressIndexes(int publicationIndex, int collectionIndex, int imageIndex)
        {
            if ( publicationIndex != -2 )
            {
                this.progress.publicationIndex = publicationIndex;
                // Index -1 also clears the count to -1, resetting that level. No listener is told
                // of count changes; only index changes notify.
                if ( publicationIndex == -1 )
                {
                    this.progress.publicationCount = -1;
                }
            }

            if ( collectionIndex != -2 )
            {
                this.progress.collectionIndex = collectionIndex;
                if ( collectionIndex == -1 )
                {
                    this.progress.collectionCount = -1;
                }
            }

            if ( imageIndex != -2 )
            {
                this.progress.imageIndex = imageIndex;
                if ( imageIndex == -1 )
                {
                    this.progress.imageCount = -1;
                }
            }

            // Listeners are called while the list lock is held and on the caller's thread, so a
            // listener that blocks stalls the operation.
            if ( listeners != null )
            {
                synchronized(this.listeners)
                {
                    for( OperationStateListener listener : this.listeners )
                    {
                        if ( listener != null)
                        {
                            listener.onProgressChanged(this);
                        }
                    }
                }
            }
        }

        /**
         * Contains info about current process status.
         *
         */
        public final class Progress
        {
            /**
             * -1 means unknown or not started at every level until the setters supply values.
             */
            private int publicationCount = -1;
            private int publicationIndex = -1;
            private int collectionCount = -1;
            private int collectionIndex = -1;
            private int imageCount = -1;
            private int imageIndex = -1;

            /**
             * Returns statistic information about amount of publications that operation tries to process. <br>
             * @return 0 or more for the process when publications have been processed. <br>
             *         -1 for the process when not publications have been processed. <br>
             */
            public int getPublicationCount()
            {
                return this.publicationCount;
            }

            /**
             * Returns statistic information about publication index that operation tries to process. <br>
             * @return 0 or more for the process when publication have been processed. <br>
             *         -1 for the process when not publication have been processed. <br>
             */
            public int getPublicationIndex()
            {
                return this.publicationIndex;
            }

            /**
             * Returns statistic information about amount of collections that operation tries to process. <br>
             * @return 0 or more for the process when collections have been processed. <br>
             *         -1 for the process when not collections have been processed. <br>
             */
            public int getCollectionCount()
            {
                return this.collectionCount;
            }

            /**
             * Returns statistic information about collection index that operation tries to process. <br>
             * @return 0 or more for the process when collection have been processed. <br>
             *         -1 for the process when not collection have been processed. <br>
             */
            public int getCollectionIndex()
            {
                return this.collectionIndex;
            }

            /**
             * Returns statistic information about amount of images that operation tries to process. <br>
             * @return 0 or more for the process when images have been processed. <br>
             *         -1 for the process when not images have been processed. <br>
             */
            public int getImageCount()
            {
                return this.imageCount;
            }

            /**
             * Returns statistic information about image index that operation tries to process. <br>
             * @return 0 or more for the process when image have been processed. <br>
             *         -1 for the process when not image have been processed. <br>
             */
            public int getImageIndex()
            {
                return this.imageIndex;
            }
        }

        /**
         * Returns the state of instance. <br>
         * @return {@link Status} enumeration with actual state of instance.
         */
        public Status getStatus()
        {
            return this.status;
        }

        protected void setStatus(Status status)
        {
            // Setting the same status again notifies no one and changes nothing.
            if ( this.status != status )
            {
                this.status = status;

                if ( listeners != null )
                {
                    synchronized(this.listeners)
                    {
                        for( OperationStateListener listener : this.listeners )
                        {
                            if ( listener != null)
                            {
                                listener.onOperationStateChanged(this);
                            }
                        }
                    }
                }

                // Removal comes after the listeners run, so during onOperationStateChanged for
                // Done the operation is still in the shared list.
                if ( status == Status.Done )
                {
                    // Only Done removes the operation; Interrupted leaves it in the in-progress
                    // list.
                    operations.remove(this);
                }
            }
        }
        //-----------------------------------------------------------------------------------------
        /**
         * Returns <code>true</code> if operation has an error.
         */
        public boolean hasError()
        {
            return this.error != Error.None;
        }

        /**
         * Returns <code>true</code> if operation is done or interrupted.
         */
        public boolean isCompleted()
        {
            return status == Status.Done ||
                status == Status.Interrupted;
        }

        /**
         * Returns error code if {@link #hasError} returns <code>true</code>.
         */
        public Error getError()
        {
            return this.error;
        }

        protected void setError(Error error)
        {
            // Changing the error does not notify listeners; callers set it before the status so
            // listeners see it together with Done.
            this.error = error;
        }

        //-----------------------------------------------------------------------------------------
        /**
         * Cancels operation. <br>
         * @see {@link oblaria.api.content.ContentManager}
         */
        public void cancel()
        {
            DataManager.instance().cancelOperation(this);
        }
        //-----------------------------------------------------------------------------------------
        protected abstract boolean schedule();
        //-----------------------------------------------------------------------------------------
    }
