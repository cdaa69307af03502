/*
 * Declares a single pullJobs operation on an IInterface identified by its DESCRIPTOR string.
 */
package coreservices.cloud;

import mitetec.os.IInterface;

public interface ICloudJobListManager extends IInterface<ICloudJobListManager> {
    public static final String DESCRIPTOR = "coreservices.cloud.ICloudJobListManager";

    public void pullJobs();
}
