// Part of the backend stand-in (standins.Backend): the backend's job list for the unit (MBB job mechanism,
// joblist_v1). Jobs given by the run wait in the list; getJobList answers them under a new list id, an acknowledgement
// of that list id removes them, a fail report leaves them for the next pull.
package standins.backend;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.jobmechanismsync.JobListResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.joblisttelematic.Job;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.joblisttelematic.JobListType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mitetec.util.Log;

public final class JobList {
    private static final String LOG_TAG = "JobList";

    private final Map<Long, AbstractJob> mPending = new LinkedHashMap<>();
    private final Map<Long, List<Long>> mSentLists = new HashMap<>();
    private final List<Long> mAcknowledged = new ArrayList<>();
    private long mNextJobId = 1;
    private long mNextListId = 1;

    /**
     * Puts a job into the list.
     * @return the job id
     */
    public synchronized long add(AbstractJob job) {
        long id = mNextJobId++;
        mPending.put(id, job);
        return id;
    }

    /**
     * @return the answer to getJobList: the pending jobs under a new list id
     */
    public synchronized JobListResponse list() {
        long listId = mNextListId++;
        JobListType list = Models.set(new JobListType(), "jobListId", listId);
        for (Map.Entry<Long, AbstractJob> entry : mPending.entrySet()) {
            Job job = Models.set(new Job(), "id", entry.getKey());
            Models.set(job, "defaultChoice", entry.getValue());
            Models.add(list, "job", job);
        }
        Models.set(list, "additionalJobsPending", false);
        mSentLists.put(listId, new ArrayList<>(mPending.keySet()));
        Log.d(LOG_TAG, "job list " + listId + ": jobs " + mPending.keySet());
        return Models.set(new JobListResponse(), "jobList", list);
    }

    /**
     * Takes an acknowledgement: the jobs sent with that list id leave the list.
     */
    public synchronized void acknowledge(long listId) {
        List<Long> jobs = mSentLists.remove(listId);
        if (jobs != null) {
            mPending.keySet().removeAll(jobs);
        }
        mAcknowledged.add(listId);
        Log.d(LOG_TAG, "job list " + listId + " acknowledged, pending " + mPending.keySet());
    }

    /**
     * @return the list ids acknowledged so far
     */
    public synchronized List<Long> acknowledged() {
        return new ArrayList<>(mAcknowledged);
    }

    public synchronized List<Long> pending() {
        return new ArrayList<>(mPending.keySet());
    }

    public synchronized void clear() {
        mPending.clear();
        mSentLists.clear();
        mAcknowledged.clear();
    }
}
