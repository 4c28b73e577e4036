package com.alnolix.audiodriver.comm.adapter;

/**
 * Base of the calibration adapters: tries parameter sets of type T until the device answers
 * reliably, and reports through an ICommAdapterListener.
 */
public abstract class CommAdapter<T> {

	/**
	 * Callbacks of one adaptation run; onComplete carries the parameter set that was settled on.
	 */
	public interface ICommAdapterListener<T> {
		/** progress in percent */
		void onProgress(double rate);

		/**
		 * Carries a status text together with the parameter set it concerns.
		 */
		void onInformation(String info, T param);

		/** result 0 on success, with the chosen parameters */
		void onComplete(int result, T param);
	}

	public CommAdapter() {
	}

	public abstract boolean registerAdapterListener(ICommAdapterListener<T> listener);

	public abstract boolean startAdapt();

	public abstract void stopAdapt();
}
