package com.pelrovio.admin_rest;

/**
 * Single-owner lease for the reader session. Only the owner may release it.
 * A non-maintenance lease may be taken over by a new non-maintenance caller;
 * a maintenance claim can neither take over nor be taken over by another owner.
 * acquire/release/owns/maintenanceActive are synchronized on the same lock.
 */
final class ReaderSessionLease {
    private Object owner;
    private boolean maintenance;

    /**
     * Installs or updates ownership for the candidate. Fails when another owner
     * holds the lease and either the held or the requested lease is maintenance.
     */
    synchronized boolean acquire(Object candidate, boolean maintenanceState) {
        if (candidate == null) throw new IllegalArgumentException("owner required");
        // The same candidate may always re-acquire, even to switch maintenance on or off; a
        // different candidate replaces a non-maintenance owner only with a non-maintenance
        // request.
        if (owner != null && owner != candidate && (maintenance || maintenanceState)) return false;
        owner = candidate;
        maintenance = maintenanceState;
        return true;
    }

    synchronized boolean maintenanceActive() {
        return maintenance;
    }

    synchronized boolean owns(Object candidate) {
        // Identity comparison, not equals: only the exact owner object counts.
        return owner != null && owner == candidate;
    }

    synchronized boolean release(Object candidate) {
        // owns is reentrant on the same monitor, so the check and clear happen atomically.
        if (!owns(candidate)) return false;
        owner = null;
        maintenance = false;
        return true;
    }
}
