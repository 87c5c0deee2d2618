/*
 * Factory for the collectors Agent keeps; null means no collectors.
 */
package com.brivelor.cloud.collector;

import com.brivelor.cloud.collector.event.Collector;

public abstract interface CollectorBuilder {
	/**
	 * 创建数据的收集器
	 * @return 收集器数组，可能为null
	 */
	Collector[] createCollectors();
}
