/*
 * Groups values under a key, creating a list on the first add for that key. get and remove return
 * null for keys never added, and get hands back the stored list itself.
 */
package com.elvalio.itelmobiledialer.util;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiMap<K, V> {
  private final Map<K, List<V>> entries = new HashMap<>();

  public List<V> get(K key) {
    return this.entries.get(key);
  }

  public Set<K> keys() {
    return this.entries.keySet();
  }

  public V add(K key, V value) {
    List<V> listVal = this.entries.get(key);
    if (listVal == null) {
      listVal = new LinkedList<>();
      this.entries.put(key, listVal);
    }
    listVal.add(value);
    return value;
  }

  public List<V> remove(K key) {
    return this.entries.remove(key);
  }
}
