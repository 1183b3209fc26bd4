package com.drarenor.app.dao;

/**
 * The select-side argument handed to an IDWSQLFilter.
 */
public class DWQueryInfo {
}
