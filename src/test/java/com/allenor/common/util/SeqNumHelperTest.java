/*
 * Checks that sequence numbers start at 1000 for a new type and then count up, both for
 * SeqNumHelper and for SeqNumberUseRedis.
 */
package com.allenor.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SeqNumHelperTest {

	@Test
	public void newTypeStartsAt1000AndCountsOnApartFromOtherTypes() throws Exception {
		String type = IDUtil.getID();

		assertEquals(1000, SeqNumHelper.getNewSeqNum("bubu", type));
		assertEquals(1001, SeqNumHelper.getNewSeqNum("bubu", type));
		// A third argument of "other" opens its own counter, while null carries on with the
		// two-argument counter.
		assertEquals(1000, SeqNumHelper.getNewSeqNum("bubu", type, "other"));
		assertEquals(1002, SeqNumHelper.getNewSeqNum("bubu", type, null));
	}

	@Test
	public void redisSequenceStartsAt1000AndCountsOn() {
		String type = IDUtil.getID();

		// A new instance on each call still counts on, so the count is not kept per object.
		assertEquals(1000, new SeqNumberUseRedis().getNewSeqNum("default", type));
		assertEquals(1001, new SeqNumberUseRedis().getNewSeqNum("default", type));
	}
}
