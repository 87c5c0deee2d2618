package pt.jalsavo.jitt.dbtools;

/** 
 * Marker interface for persistable data classes. 
 *
 */

public interface DataInterface {
}
