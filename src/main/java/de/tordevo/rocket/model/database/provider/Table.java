package de.tordevo.rocket.model.database.provider;

/**
 * Base class of the database tables.
 */
public abstract class Table {
}
