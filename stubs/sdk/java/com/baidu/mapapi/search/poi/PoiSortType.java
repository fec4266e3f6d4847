// Stand-in for the Baidu place search sort order (the stand-in always sorts nearest first).
package com.baidu.mapapi.search.poi;

public enum PoiSortType {
	distance_from_near_to_far
}
