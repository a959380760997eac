/*
 * Gives each added name the next integer code, starting at 0, and maps both ways: name to code
 * through a hash map, code back to name by list position. Unknown names give -1.
 */
package pcms2.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class NameList is used to map flag and property names to numerical codes.
 */
public final class NameList
{
 private final Map indexes = new HashMap();
 private final List names = new ArrayList();
 
 public int add(String name)
 {
  Integer index = new Integer(this.names.size());
  this.indexes.put(name, index);
  this.names.add(name);
  return index.intValue();
 }
 
 public int getSize() { return this.names.size(); }
 
 public int getIndex(String name)
 {
  Integer i = (Integer)this.indexes.get(name);
  return i == null? -1 : i.intValue();
 }
 
 public String getName(int index)
 {
  return (String)this.names.get(index);
 }
}
