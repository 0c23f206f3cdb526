package de.galdeto.boxtogo.services;

/**
 * public class
 ******************************************************************************
 */
public class ConnectionJobService {
}
