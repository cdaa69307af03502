package coreservices.diagnostics;

/**
 * Interface for a diagnostics job which is calculated during runtime.
 */
public interface IDiagnosticJob {
	
	/**
	 * The id of the diagnostic job.
	 * @return The id of the diagnostic job
	 */
	public int getId();
	
	/**
	 * Executes the diagnostic job and returns a byte array.
	 * @return The result of the job
	 */
	public byte[] execute();
}
