/*
 * Enumerates preference kinds; its only constant marks first start.
 */
package com.brabevel.perference;

/**
 * @description 首选项类型
 */
public enum PerferenceKind {
	PERF_FIRST_START
}
