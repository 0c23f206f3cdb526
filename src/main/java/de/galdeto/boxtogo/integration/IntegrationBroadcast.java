/*
 * Inherits all dial handling from IntegrationHelper and adds no members of its own.
 */
package de.galdeto.boxtogo.integration;

public class IntegrationBroadcast extends IntegrationHelper {
}
