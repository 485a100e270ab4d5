/*
 * Stand-in for the maker's com.ai.ipu.basic.doc.NonJavaDoc, which can't be had here: a marker
 * annotation for classes left out of the published docs.
 */
package com.ai.ipu.basic.doc;

public @interface NonJavaDoc {
}
