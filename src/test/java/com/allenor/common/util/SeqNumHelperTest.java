package com.allenor.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SeqNumHelperTest {

	@Test
	public void newTypeStartsAt1000AndCountsOnApartFromOtherTypes() throws Exception {
		String type = IDUtil.getID();

		assertEquals(1000, SeqNumHelper.getNewSeqNum("bubu", type));
		int second = SeqNumHelper.getNewSeqNum("bubu", type);
		assertTrue(second > 1000);
		assertEquals(second + 1, SeqNumHelper.getNewSeqNum("bubu", type));
		assertEquals(1000, SeqNumHelper.getNewSeqNum("bubu", type, "other"));
	}

	@Test
	public void redisSequenceStartsAt1000AndCountsOn() {
		String type = IDUtil.getID();

		assertEquals(1000, new SeqNumberUseRedis().getNewSeqNum("default", type));
		assertEquals(1001, new SeqNumberUseRedis().getNewSeqNum("default", type));
	}
}
