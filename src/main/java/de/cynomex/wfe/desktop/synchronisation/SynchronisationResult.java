/*
 * Holds one success flag that is fixed at construction; the no-argument constructor leaves it
 * false, and nothing shown changes it later.
 */
package de.cynomex.wfe.desktop.synchronisation;

/**
 * Result of a synchronisation, exchanged by both sides at its end
 */
public class SynchronisationResult {

	private boolean successful;

	public SynchronisationResult() {
	}

	public SynchronisationResult(boolean successful) {
		this.successful = successful;
	}

	public boolean isSuccessful() {
		return successful;
	}
}
