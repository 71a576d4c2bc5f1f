package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;

import java.sql.Connection;
import java.sql.SQLException;

/** A generic interface for querying map objects from a database */
public interface MapObjectQueryInterface {

	/** Reads and returns the next batch of objects */
	public CompilableMapObject[] readNext() throws Exception;

	/** Returns the column names of the underlying database result */
	public String[] getColumnNames();

	/** Returns the column types of the underlying database result */
	public int[] getColumnTypes();

	/** Returns the column sizes of the underlying database result */
	public int[] getColumnSizes();

	/**
	 * Stops the running query; after that, isCancelled reports true.
	 */
	public void cancel() throws SQLException;
	
	public boolean isCancelled();

	/**
	 * This is the connection the query runs on, so callers can reuse it or close it.
	 */
	public Connection getConnection();

	public String getQueryText();
}
