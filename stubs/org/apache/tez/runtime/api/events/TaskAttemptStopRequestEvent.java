// Stands in for the host engine's API.
package org.apache.tez.runtime.api.events;

public class TaskAttemptStopRequestEvent extends org.apache.tez.runtime.api.Event {
}
