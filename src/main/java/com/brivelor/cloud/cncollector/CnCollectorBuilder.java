package com.brivelor.cloud.cncollector;

import com.brivelor.cloud.collector.CollectorBuilder;
import com.brivelor.cloud.collector.event.Collector;

/**
 * Builds the agent's collectors; this build has no Collector subclass, so the agent runs with none
 * and sends only what callers pass to Agent.sendEvents.
 */
public class CnCollectorBuilder implements CollectorBuilder {

	@Override
	public Collector[] createCollectors() {
		// An empty array rather than null, so callers can iterate it without a check.
		return new Collector[0];
	}
}
