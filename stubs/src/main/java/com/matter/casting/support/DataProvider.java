// Stand-in for the Matter casting library (com.matter.casting), which no registry here serves:
// supplies a value the casting app needs.
package com.matter.casting.support;

public interface DataProvider<T> {
    T get();
}
