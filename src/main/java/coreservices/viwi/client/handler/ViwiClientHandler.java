package coreservices.viwi.client.handler;

import coreservices.viwi.IViwiConnector;
import coreservices.viwi.client.ViwiRequestMethod;
import coreservices.viwi.client.ViwiServiceClient;
import coreservices.viwi.client.ViwiServiceClientCache;
import coreservices.viwi.client.ViwiServiceClientFactory;

import domain.vehicle.v2.models.PubSubMsgModel;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import mitetec.os.Bundle;
import mitetec.os.Handler;
import mitetec.util.Log;

import pubsub.PubSubTopic;

import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.models.ViwiObject;
import viwi.common.v1_0.models.ViwiReference;

/**
 * Keeps a model of root objects and records, for every uuid reachable through their references,
 * which roots it belongs to. Callbacks post their work to mHandler, so setHandler must be called
 * before any on... method. The dependency data is recalculated lazily after any root change.
 */
public abstract class ViwiClientHandler<T extends ViwiObject>
{

    private static final String LOG_TAG = ViwiClientHandler.class.getName();

    private IViwiConnector mViwiConnector;

    protected Handler mHandler;

    // currently processed T Ids
    private final Set<Integer> mActiveTIds = new HashSet<>();

    // queue of pubsub publish runnables that will be performed when previous publish is done
    private final Queue<Runnable> mPubSubPublishQueue = new ArrayDeque<>();

    // is there pub sub publish action active and waiting for the results from viwi service?
    private boolean mPubSubPublishBusy = false;

    // tid of the pub sub publish action that is currently active
    private int mPubSubPublishTId;

    protected final Map<ViwiResource, ViwiServiceClient> mViwiServiceClientMap = new HashMap<>();

    // All the root objects, mapped by uuid
    private final Map<String, T> mRootObjects = new HashMap<>();

    // Map ViwiReference UUIDs to the Root UUIDs it occurs in
    private final Map<String, Set<String>> mActiveUuidToRootUuids = new HashMap<>();

    // Collection of ViwiReferences that are incomplete, mapped by UUID
    private final Map<String, ViwiReference> mIncompleteReferencesByUuid = new HashMap<>();

    /**
     * Resources whose incomplete references are not added to mIncompleteReferencesByUuid
     */
    protected final Set<ViwiResource> mReferenceFilterExcludedResources = new HashSet<>();

    // Set to true when model is calculated
    private boolean mRootDependenciesValid;


    /**
     * @param requiredServicesBasedOnUris
     *            list of other ViwiServices which need to be provided to be able to resolve ViwiUriReferences
     */
    protected ViwiClientHandler( final Collection<ViwiResource> requiredServicesBasedOnUris )
    {
        // create all Viwi-Service clients (for initialization of cache for resources)
        if( requiredServicesBasedOnUris != null )
        {
            for( final ViwiResource res : requiredServicesBasedOnUris )
            {
                // onViwiDataReceived ignores resources that have no client in this map.
                mViwiServiceClientMap.put( res, ViwiServiceClientFactory.getInstance().getViwiServiceClient( res ) );
            }
        }

    }


    /**
     * @param resource
     * @param uuid
     *            callback for new ViwiObject(s) stored in the cache of the Viwi-Service obtained from Viwi-Service using
     *            REST API
     */
    protected abstract void handleViwiDataReceived( final ViwiResource resource, final Set<String> uuid );


    /**
     * @param resource
     * @param uuid
     *            callback for deleted ViwiObject(s) decleared in the cache of the Viwi-Service obtained from Viwi-Service
     *            using REST API
     */
    protected abstract void handleViwiDataDeleted( final ViwiResource resource, final Set<String> uuid );


    /**
     * @param requestMethod
     * @param resource
     * @param tid
     * @param responseData
     * @param httpResponseCode
     */
    protected abstract void handleViwiResponse( final ViwiRequestMethod requestMethod,
                                                final ViwiResource resource,
                                                final int tid,
                                                final Set<? extends ViwiObject> responseData,
                                                final int httpResponseCode );


    /**
     * @param topic
     * @param callerTId
     * @param messageModel
     * @param metaData
     */
    protected abstract void handlePubSubPublish( final PubSubTopic topic, final int callerTId,
                                                 final PubSubMsgModel messageModel,
                                                 final Bundle metaData );


    /**
     * @param topic
     * @param callerTId
     * @param metaData
     */
    protected abstract void handlePubSubSubscribe( final PubSubTopic topic, final int callerTId,
                                                   final Bundle metaData );


    /**
     * @param topic
     * @param callerTId
     * @param metaData
     */
    protected abstract void handlePubSubUnSubscribe( final PubSubTopic topic, final int callerTId,
                                                     final Bundle metaData );


    protected final void addRootObject( final T rootObject )
    {
        if( rootObject == null )
        {
            Log.w( LOG_TAG, "Viwi Object is null" ) ;
            return;
        }
        // A root with the same id replaces the earlier one.
        mRootObjects.put( rootObject.getId(), rootObject );

        // Invalidate root dependencies
        mRootDependenciesValid = false;
    }


    /**
     * 
     * Remove a root object with uuid
     *
     * @param uuid
     *            the uuid of the object that should be removed
     */
    protected final void removeRootObject( final String uuid )
    {
        final ViwiObject oldRootObject = mRootObjects.remove( uuid );

        if( oldRootObject != null )
        {
            Log.d( LOG_TAG, "Remove ROOT object: " + oldRootObject.getUri() ) ;

            // Invalidate root dependencies
            mRootDependenciesValid = false;
        }
    }


    /**
     * @return model roots
     */
    protected final Collection<T> getAllRootObjects()
    {
        // Live view of the root map, not a copy.
        return mRootObjects.values();
    }


    /**
     * @return The viwi objects' uuids
     */
    protected final Collection<String> getAllRootUuids()
    {
        return mRootObjects.keySet();
    }


    /**
     * Remove all modelRoots
     */
    protected final void removeAllRootObjects()
    {
        mRootObjects.clear();

        // Invalidate root dependencies
        mRootDependenciesValid = false;
    }


    /**
     * 
     * @param uuid
     * @return the root object with uuid
     */
    protected final ViwiObject getRootObject( final String uuid )
    {
        return mRootObjects.get( uuid );
    }


    /**
     * @return true, when model has no more ViwiUriReferences to be resolved
     */
    protected final boolean isModelComplete()
    {
        // Recalculates first so the incomplete set reflects the current roots.
        if( !mRootDependenciesValid )
        {
            recalculateRootDependencies();
        }
        return mIncompleteReferencesByUuid.isEmpty();
    }


    /**
     * @return current incomplete ViwiReferences, mapped by their UUID
     */
    protected final Map<String, ViwiReference> getIncompleteReferences()
    {
        if( !mRootDependenciesValid )
        {
            recalculateRootDependencies();
        }
        return mIncompleteReferencesByUuid;
    }


    private void handleNextPubSubPublishFromQueue()
    {
        // Posted rather than run directly, so the next queued publish starts only after the
        // current result notification has returned.
        mHandler.post( () -> ViwiClientHandler.this.handleNextPubSubPublish() );
    }


    protected final void notifyPubSub( final PubSubTopic pubSubTopic, final PubSubMsgModel pubSubMsgModelMap,
                                       final Bundle metaData )
    {
        if( mViwiConnector != null )
        {
            mViwiConnector.notifyPubSub( pubSubTopic, pubSubMsgModelMap, metaData );
        }
    }


    protected final void notifyPubSubResult( final int tid, final boolean success, final int errorCode )
    {
        // A tid of 0 never gets a result. Without a connector, the tid stays in mActiveTIds.
        if( mViwiConnector != null && tid != 0 )
        {
            mActiveTIds.remove( tid );
            mViwiConnector.notifyResult( tid, success, errorCode );
        }
        // Releases the publish queue even without a connector, so a missing connector never stalls
        // later publishes. Both overloads must keep this check.
        if( mPubSubPublishBusy && tid == mPubSubPublishTId )
        {
            handleNextPubSubPublishFromQueue();
        }
    }


    protected final void notifyPubSubResult( final int tid, final boolean success, final int errorCode,
                                             final Bundle metadata )
    {
        if( mViwiConnector != null && tid != 0 )
        {
            mActiveTIds.remove( tid );
            mViwiConnector.notifyResult( tid, success, errorCode, metadata );
        }
        if( mPubSubPublishBusy && tid == mPubSubPublishTId )
        {
            handleNextPubSubPublishFromQueue();
        }
    }


    /**
     * Removes the tid from the active ones, so no automatic success result is sent for it. Use it ONLY if the result
     * has to be sent later - then notifyPubSubResult(..) has to be called in the proper moment.
     * 
     * @param tid
     */
    protected final void sendDelayedPubSubResult( final int tid )
    {
        // After this, no automatic success is sent. notifyPubSubResult must still be called later
        // with the same tid, because for a publish it is the only thing that lets queued publishes
        // run.
        mActiveTIds.remove( tid );
    }


    /**
     * Calculate if some ViwiReference belongs to a part of any root object.
     *
     * @param referencesUuids
     * @return true if any of the references is part of a root-object
     */
    protected final boolean isRootObjectDependency( final Set<String> referencesUuids )
    {
        if( !mRootDependenciesValid )
        {
            recalculateRootDependencies();
        }
        if( referencesUuids != null )
        {
            for( final String uuid : referencesUuids )
            {
                // Root uuids count as dependencies too, since each root is mapped to itself.
                if( mActiveUuidToRootUuids.containsKey( uuid ) )
                {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 
     * Gets called when new objects have been added into viwi store
     *
     * @param resource
     * @param uuids
     */
    public final void onViwiDataReceived( final ViwiResource resource, final Set<String> uuids )
    {
        // Resources without a registered client are dropped before posting.
        if( resource != null && uuids != null && mViwiServiceClientMap.get( resource ) != null )
        {
            mHandler.post( () ->
            {
                Log.d( LOG_TAG, "Notified with ViwiObjects. Resource: " + resource + " UUIDs: " + uuids ) ;

                final ViwiServiceClientCache resourceCache = mViwiServiceClientMap.get( resource ).getCache();
                final Set<String> currentUuids = resourceCache.getPreviousViwiDataUuids( resource );
                // Fill local model with received objects
                for( final String uuid : uuids )
                {
                    final ViwiObject eventObject = resourceCache.getViwiData( resource, uuid );
                    // A uuid the cache already listed before this update is a replacement. Its
                    // references may have changed, so a full recalculation is forced.
                    final boolean isValid = currentUuids != null ? currentUuids.contains( uuid ) : false;
                    addViwiObject( eventObject, isValid );
                }

                // Check if any objects have been deleted
                final Set<String> updatedUuids = resourceCache.getViwiDataUuids( resource );
                // The argument order is reversed from the names: the result is previous minus
                // updated. For example, previous {a,b,c} and updated {a,c,d} gives {b}.
                final Set<String> deletedUuids = getDeletedUuidsForResource( updatedUuids, currentUuids );

                if( !deletedUuids.isEmpty() )
                {
                    Log.d( LOG_TAG, "ViwiObjects Deleted. Resource: " + resource + " UUIDs: " + deletedUuids );
                    removeViwiObjects( deletedUuids );
                    handleViwiDataDeleted( resource, deletedUuids );
                }

                // Notify changed/new uuids
                if( uuids != null )
                {
                    handleViwiDataReceived( resource, uuids );
                }
            } );
        }
    }


    /**
     * Gets called when data has been deleted from viwi store
     *
     * @param resource
     * @param uuids
     */
    public final void onViwiDataDeleted( final ViwiResource resource, final Set<String> uuids )
    {
        if( resource != null && uuids != null )
        {
            mHandler.post( () ->
            {
                removeViwiObjects( uuids );
                handleViwiDataDeleted( resource, uuids );
            } );
        }
    }


    /**
     * 
     * @param requestMethod
     * @param resource
     * @param callerTId
     * @param viwiObjects
     * @param httpResponse
     */
    public final void onViwiResponse( final ViwiRequestMethod requestMethod, final ViwiResource resource,
                                      final int callerTId, final Set<? extends ViwiObject> viwiObjects,
                                      final int httpResponse )
    {
        mHandler.post( () -> handleViwiResponse( requestMethod, resource, callerTId, viwiObjects, httpResponse ) );
    }


    /**
     * 
     * @param topic
     * @param callerTId
     * @param messageModel
     * @param metaData
     */
    public final void onPubSubPublish( final PubSubTopic topic, final int callerTId, final PubSubMsgModel messageModel,
                                       final Bundle metaData )
    {
        mHandler.post( () ->
        {
            // The tid is registered before the handler runs, so the handler can report or defer
            // the result itself.
            mActiveTIds.add( callerTId );

            // Publishes run one at a time. While one waits for its result, later ones queue in
            // arrival order.
            if( mPubSubPublishBusy )
            {
                mPubSubPublishQueue.offer( () ->
                {
                    // The tid is set when the queued action runs, not when it is queued, so only
                    // this publish's result releases the queue.
                    mPubSubPublishTId = callerTId;
                    handlePubSubPublish( topic, callerTId, messageModel, metaData );
                    // If the handler neither reported nor deferred the tid, success is reported
                    // here, which also releases the queue.
                    notifyPubSubResultWhenNeeded( callerTId, true, 0 );
                } ) ;
            }
            else
            {
                mPubSubPublishBusy = true;
                mPubSubPublishTId = callerTId;
                handlePubSubPublish( topic, callerTId, messageModel, metaData );
                notifyPubSubResultWhenNeeded( callerTId, true, 0 );
            }
        } );
    }


    /**
     * 
     * @param topic
     * @param callerTId
     * @param metaData
     */
    public final void onPubSubSubscribe( final PubSubTopic topic, final int callerTId, final Bundle metaData )
    {
        mHandler.post( () ->
        {
            // Subscribes are not queued. A result is sent right after the handler unless it was
            // deferred or already reported.
            mActiveTIds.add( callerTId );
            handlePubSubSubscribe( topic, callerTId, metaData );
            notifyPubSubResultWhenNeeded( callerTId, true, 0 );
        } );
    }


    /**
     * 
     * @param topic
     * @param callerTId
     * @param metaData
     */
    public final void onPubSubUnSubscribe( final PubSubTopic topic, final int callerTId, final Bundle metaData )
    {
        mHandler.post( () ->
        {
            mActiveTIds.add( callerTId );
            handlePubSubUnSubscribe( topic, callerTId, metaData );
            notifyPubSubResultWhenNeeded( callerTId, true, 0 );
        } );
    }


    /**
     * @param viwiConnector
     */
    public final void setViwiConnector( final IViwiConnector viwiConnector )
    {
        mViwiConnector = viwiConnector;
    }


    /**
     * @param handler
     */
    public final void setHandler( final Handler handler )
    {
        mHandler = handler;
    }


    /**
     * Returns notifiedUuids minus currentUuids. A null notifiedUuids gives an empty set.
     */
    private Set<String> getDeletedUuidsForResource( final Set<String> currentUuids, final Set<String> notifiedUuids )
    {
        final Set<String> deletedUuids = new HashSet<>();
        if( notifiedUuids != null )
        {
            deletedUuids.addAll( notifiedUuids );
        }
        deletedUuids.removeAll( currentUuids );
        return deletedUuids;
    }


    /**
     * Existing roots are refreshed in place, and new uuids never become roots here. Refreshing a
     * root, or a replacement, invalidates the dependencies. Otherwise, an object already reachable
     * from a root is taken off the incomplete list and its references are linked to the same
     * roots, without a full rebuild.
     */
    private void addViwiObject( final ViwiObject viwiObject, final boolean isReplaced )
    {
        if( viwiObject != null )
        {
            if( mRootObjects.containsKey( viwiObject.getId() ) )
            {
                addRootObject( (T) viwiObject );
            }
            if( isReplaced )
            {
                mRootDependenciesValid = false;
            }
            // Update indirect references, using root dependencies
            if( mRootDependenciesValid && mActiveUuidToRootUuids.containsKey( viwiObject.getId() ) )
            {
                // remove from incomplete list
                mIncompleteReferencesByUuid.remove( viwiObject.getId() );

                // Add references dependent on this object
                addViwiReferences( viwiObject, mActiveUuidToRootUuids.get( viwiObject.getId() ) );
            }
        }
    }


    /**
     * Recurses into the data of complete references. Every reference uuid, complete or not, is
     * linked to the given roots.
     */
    private void addViwiReferences( final ViwiObject viwiObj, final Set<String> rootUuids )
    {
        for( final ViwiReference ref : viwiObj.getViwiReferences() )
        {
            addUuidRootDependencies( ref.getId(), rootUuids ) ;
            if( ref.isComplete() )
            {
                addViwiReferences( ref.getData(), rootUuids );
            }
            else if(ref.getId() != null && ! mReferenceFilterExcludedResources.contains( ref.getViwiResource() ) )
            {
                // Incomplete references with a null id, or from excluded resources, are not listed
                // as incomplete, but their uuid is still linked to the roots above.
                mIncompleteReferencesByUuid.put( ref.getId(), ref );
            }
        }
    }


    /**
     * Only root uuids are removed directly. Dependencies are invalidated even if nothing was
     * removed, so references to deleted non-root objects drop out on the next recalculation.
     */
    private void removeViwiObjects( final Set<String> uuids )
    {
        for( final String removeUuid : uuids )
        {
            if( mRootObjects.containsKey( removeUuid ) )
            {
                removeRootObject( removeUuid );
            }
        }
        // Invalidate root dependencies
        mRootDependenciesValid = false;
    }


    /**
     * Full rebuild: both maps are cleared, then every root is walked again. Nothing happens while
     * the dependencies are still valid.
     */
    protected void recalculateRootDependencies()
    {
        if( !mRootDependenciesValid )
        {
            mIncompleteReferencesByUuid.clear();
            mActiveUuidToRootUuids.clear();

            // Map root uuids to themselves
            for( final String uuid : getAllRootUuids() )
            {
                final T viwiObject = mRootObjects.get( uuid );
                final Set<String> rootUuids = new HashSet<>();
                // Each root maps to itself, so isRootObjectDependency also matches root uuids.
                rootUuids.add( viwiObject.getId() );
                mActiveUuidToRootUuids.put( viwiObject.getId(), rootUuids );
                addViwiReferences( viwiObject, rootUuids );
            }
            mRootDependenciesValid = true;
        }
    }


    private void addUuidRootDependencies( final String uuid, final Set<String> rootUuids )
    {
        // Add reference to associated rootUuids
        Set<String> oldRootUuids = mActiveUuidToRootUuids.get( uuid );
        if( oldRootUuids == null )
        {
            oldRootUuids = new HashSet<>();
            mActiveUuidToRootUuids.put( uuid, oldRootUuids );
        }
        // A uuid reachable from several roots collects all of them. For example, one referenced by
        // R1 and R2 maps to {R1, R2}.
        oldRootUuids.addAll( rootUuids );
    }


    /**
     * Runs the queued action on this thread. The busy flag stays set until the queue is found
     * empty.
     */
    private void handleNextPubSubPublish()
    {
        // take action from queue and execute it (just like run() does)
        final Runnable queuedRun = mPubSubPublishQueue.poll();

        // execute this action (not as Runnable object, but runs in THIS handler thread)
        if( queuedRun != null )
        {
            queuedRun.run();
        }
        else
        {
            mPubSubPublishBusy = false;
        }
    }


    /**
     *  
     * @param callerTId
     * @param success
     * @param errorCode
     */
    private void notifyPubSubResultWhenNeeded( final int callerTId, final boolean success, final int errorCode )
    {
        // only notify if the tid is still active (not already notified or deferred)
        if( mActiveTIds.contains( callerTId ) )
        {
            notifyPubSubResult( callerTId, success, errorCode );
        }
    }


    // Set when the active timeout task has run, reset by startTimeoutTask(..)
    private boolean mTimeoutExpired = false;

    private TimeoutTask mActiveTimeoutTask;


    // Called when a started timeout task expires
    protected void onTimeoutExpired()
    {

    }


    /**
     * Restarting cancels the previous task. The delay is in milliseconds, so 30 gives 30000.
     * timeoutSeconds must stay at or below 2147483 for the int product not to overflow.
     */
    protected void startTimeoutTask( final int timeoutSeconds )
    {
        mTimeoutExpired = false;
        mHandler.removeCallbacks( mActiveTimeoutTask );
        mActiveTimeoutTask = new TimeoutTask();
        mHandler.postDelayed( mActiveTimeoutTask, timeoutSeconds * 1000 );

    }


    /**
     * mTimeoutExpired is left unchanged, so an expiry that already happened is still reported
     * after a stop.
     */
    protected void stopTimeoutTask()
    {
        mHandler.removeCallbacks( mActiveTimeoutTask );
        mActiveTimeoutTask = null;
    }


    protected boolean isTimeOutExpired()
    {
        return mTimeoutExpired;
    }


    /**
     * Each start creates a new instance, so removeCallbacks cancels only the task that is
     * currently active.
     */
    protected class TimeoutTask implements Runnable
    {
        @Override
        public void run()
        {
            // Cleared before onTimeoutExpired, so an override can start a new timeout without it
            // being wiped out here.
            mActiveTimeoutTask = null;
            mTimeoutExpired = true;
            onTimeoutExpired();
        }
    }

}
