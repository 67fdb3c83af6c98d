/*
 * Caches the rows and header of one object type's table, along with a change index and flags for
 * loaded and changed. reset() clears the rows, the flags and the index but keeps the header, while
 * resetAll() also drops the header.
 */
package com.obtaren.xcli.state;

import java.util.Vector;

public class ObjectState
{
  long changeIndex = 0;
  boolean objectLoaded = false;
  /**
   * Starts true, and reset sets it true again, so a new or reset object reads as changed.
   */
  boolean objectChanged = true;
  String objectType = null; 
  
  public Vector s_objectTable; //record results
  public Vector  s_objectTableHeader = null; // headers

  public ObjectState() {
	  this("");
  }

  public ObjectState(String objectType)
  {
    this.objectType = objectType;
  }
  
  public void setChangeIndex(long changeIndex) {
	  this.changeIndex = changeIndex;
  }
  
  public long getChangeIndex() {
	  return changeIndex;
  }
  
  public String getObjectType()
  {
    return objectType;
  }
  
  public void setS_objectTable(Vector objectRows) {
	  this.s_objectTable = objectRows;
  }
  
  public Vector getS_objectTable() {
	  return s_objectTable;
  }
  
  public void setS_objectTableHeader(Vector objectRows) {
	  this.s_objectTableHeader = objectRows;
  }
  
  public Vector getS_objectTableHeader() {
	  return s_objectTableHeader;
  }
  
  public void setObjectChanged(boolean objectChanged) {
	  this.objectChanged = objectChanged;
  }
  
  public boolean isObjectChanged() {
	  return objectChanged;
  }
  
  public void setObjectLoaded(boolean objectLoaded) {
	  this.objectLoaded = objectLoaded;
  }
  
  public boolean isObjectLoaded() {
	  return objectLoaded;
  }
  
  public boolean noHeader() {
	  return s_objectTableHeader == null;
  }
  
  /**
   * A null table and a table with no rows both count as empty; getSize likewise returns 0 for a
   * null table instead of throwing.
   */
  public boolean isEmpty() {
      return s_objectTable == null || getSize() == 0;
  }
  
  public int getSize() {
	  return s_objectTable == null ? 0 : s_objectTable.size();
  }
  
  /**
   * Calls reset first and then clears the header, so noHeader() is true afterwards.
   */
  public void resetAll() {

	  reset();
	  s_objectTableHeader = null;
  }
  
  public void reset() {
	  objectLoaded = false;  
	  objectChanged = true;  
	  s_objectTable = null;
      changeIndex = 0;
  }
}
