/*
 * Location source that can be started, stopped and forced to refresh.
 */
package io.prover.swypeid.geopos;

interface ILocationProvider {

    void startUpdates();

    void stopUpdates();

    void forceUpdate();
}
