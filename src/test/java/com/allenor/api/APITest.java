/*
 * Integration tests that make real API calls against the bubu database and cache. Test API configs
 * are copied from src/test/resources/api into config/api/test before the class runs and removed
 * afterwards, so calls such as /test/addCard resolve through APIController's file lookup. Each
 * test uses a fresh phone number or ID to keep its rows apart, and the filter test restores shared
 * static state and deletes its filter rows in finally.
 */
package com.allenor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;
import com.allenor.ENV_BUBU;
import com.allenor.TestDB;
import com.allenor.api.data.APIData;
import com.allenor.api.data.ReturnData;
import com.allenor.cache.Cache;
import com.allenor.common.util.IDUtil;
import com.allenor.common.util.PathUtil;
import com.allenor.common.util.StrUtil;
import com.allenor.fw.cmd.ConfigVarUtil;
import com.allenor.fw.exception.RuleException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class APITest {

	/**
	 * Each name must exist as a .json file under src/test/resources/api; the same list drives both
	 * copy and delete.
	 */
	static final String[] CONFIGS = { "addCard", "listCards", "updateCard", "deleteCard" };
	/**
	 * Under the same root that APIController reads from, so the copies are found.
	 */
	static Path dir = Paths.get(PathUtil.getAbsRootDir(), "config/api/test");

	@BeforeClass
	public static void copyConfigs() throws Exception {
		Files.createDirectories(dir);
		for (String name : CONFIGS) {
			// REPLACE_EXISTING lets a rerun overwrite copies left behind by an aborted run.
			Files.copy(Paths.get("src/test/resources/api", name + ".json"), dir.resolve(name + ".json"), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@AfterClass
	public static void removeConfigs() throws Exception {
		for (String name : CONFIGS) {
			Files.delete(dir.resolve(name + ".json"));
		}
		// Deleted after its files, since Files.delete fails on a directory that is not empty.
		Files.delete(dir);
	}

	static String newPhone() {
		// A 1 followed by the nanoTime remainder below 10^10, so at most 11 characters, varying
		// from call to call.
		return "1" + (System.nanoTime() % 10000000000L);
	}

	static Map<String, Object> data(Object... pairs) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException on
		// the last key.
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	static JSONObject result(ReturnData returnData) {
		return JSONObject.parseObject(returnData.getReturnJSONStr());
	}

	@Test
	public void queryMemberCardFindsTheRowByPhone() throws Exception {
		String phone = newPhone();
		// Inserted directly, so the API only reads it.
		TestDB.exec("insert into membercard (PHONE, CARD_NO) values (?, 'C1')", phone);

		JSONObject row = result(new API().call("/member/membercard/queryMemberCard", data("phone", phone))).getJSONArray("data").getJSONObject(0);

		// Keys are TABLE.COLUMN in upper case, as CommonDAO builds them.
		assertEquals(phone, row.getString("MEMBERCARD.PHONE"));
		assertEquals("C1", row.getString("MEMBERCARD.CARD_NO"));
	}

	@Test
	public void validationAndMissingConfigEndInRuleExceptions() {
		// Empty data yields both messages joined by "; " in order, showing that both checks ran.
		assertRuleException("/member/membercard/queryMemberCard", data(), "手机号不能为空; 手机号必须是数字");
		// With a non-numeric value, only the number rule fails.
		assertRuleException("/member/membercard/queryMemberCard", data("PHONE", "12a"), "手机号必须是数字");
		// A missing config file raises APIController's message for it.
		assertRuleException("/no/such/api", data(), "API没有配置: /no/such/api");
	}

	static void assertRuleException(String api, Map<String, Object> data, String message) {
		try {
			new API().call(api, data);
			// fail throws AssertionError, which is not a RuleException, so it escapes the catch.
			fail("no RuleException for " + api);
		} catch (RuleException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void insertSelectPagesUpdateAndDelete() throws Exception {
		// The apostrophe would break SQL built by pasting text, so success here shows the value is
		// bound as a parameter.
		String phone = "O'" + newPhone();
		API api = new API();
		JSONObject added = result(api.call("/test/addCard", data("PHONE", phone)));
		assertEquals("true", added.getJSONObject("extraData").getString("state"));
		assertTrue(added.getJSONObject("extraData").getIntValue("id") > 0);
		// A second card for the same phone, so the listing has two rows.
		api.call("/test/addCard", data("PHONE", phone));

		ReturnData listed = api.call("/test/listCards", data("PHONE", phone));
		assertEquals(phone, listed.getParam().get("PHONE"));
		JSONObject page = result(listed);
		JSONObject row = page.getJSONArray("data").getJSONObject(0);
		assertEquals(Collections.singleton("MEMBERCARD.CARD_NO"), row.keySet());
		String first = row.getString("MEMBERCARD.CARD_NO");
		// The 32 lowercase hex digits are the form IDUtil.getID returns.
		assertTrue(first, first.matches("C-[0-9a-f]{32}-\\d+"));
		// One row on the page while querySize counts both rows, so paging is in effect.
		assertEquals(1, page.getJSONArray("data").size());
		assertEquals(2, page.getJSONObject("extraData").getJSONObject("page").getIntValue("querySize"));
		// With PN set to 2, the row returned differs from the first call's row.
		String second = result(api.call("/test/listCards", data("PHONE", phone, "PN", "2"))).getJSONArray("data").getJSONObject(0).getString("MEMBERCARD.CARD_NO");
		assertFalse(first.equals(second));
		// Without PHONE, the count covers at least this test's two rows.
		assertTrue(result(api.call("/test/listCards")).getJSONObject("extraData").getJSONObject("page").getIntValue("querySize") >= 2);

		assertEquals("true", api.call("/test/updateCard", data("PHONE", phone, "CARD_NO", "NEW")).getState());
		assertEquals("NEW", result(api.call("/test/listCards", data("PHONE", phone))).getJSONArray("data").getJSONObject(0).getString("MEMBERCARD.CARD_NO"));
		assertEquals("true", api.call("/test/deleteCard", data("PHONE", phone)).getState());
		// Deleting again matches no row, so state is false.
		assertEquals("false", api.call("/test/deleteCard", data("PHONE", phone)).getState());
	}

	@Test
	public void cachedSelectIsServedUntilAWriteOnItsTable() throws Exception {
		String phone = newPhone();
		API api = new API();
		api.call("/test/addCard", data("PHONE", phone));
		// This first listing of 1 row is what later reads should return while it stays cached.
		assertEquals(1, api.call("/test/listCards", data("PHONE", phone)).getQuerySize());

		// TestDB.exec clears only the sys cache group, so the membercard listing still returns the
		// cached count of 1.
		TestDB.exec("insert into membercard (PHONE) values (?)", phone);
		assertEquals(1, api.call("/test/listCards", data("PHONE", phone)).getQuerySize());

		// An insert through the API clears the table's group, so the next listing counts all 3
		// rows.
		api.call("/test/addCard", data("PHONE", phone));
		assertEquals(3, api.call("/test/listCards", data("PHONE", phone)).getQuerySize());
	}

	@Test
	public void nestedCallReadsTheSessionOfTheSameUser() throws Exception {
		String phone = newPhone();
		new API().call("/test/addCard", data("PHONE", phone));
		APIData apiData = new APIData();
		// A random user ID gives an empty session group to start with.
		apiData.setBubuID(IDUtil.getID());
		new Cache("SESSION:" + apiData.getBubuID()).set("PHONE", phone);

		// data is empty, so the expected count of 1 can only come from the phone stored in this
		// user's session.
		ReturnData returnData = apiData.call("/test/listCards", data());

		assertEquals(1, returnData.getQuerySize());
		apiData.setBubuID(IDUtil.getID());
		apiData.setData(data("PHONE", phone));
		// After switching to a new user ID, $SESSION.PHONE has no value even though data holds
		// PHONE, so session values and request data stay separate.
		assertTrue(StrUtil.isNull(new ConfigVarUtil(apiData).getValueFromVar("$SESSION.PHONE")));
	}

	@Test
	public void filtersRunOnceTheFilterSystemIsChecked() throws Exception {
		String sysCode = IDUtil.getID();
		TestDB.exec("insert into sys (SYS_CODE, SYS_KEY) values (?, 'filterKey')", sysCode);
		// Three filter rows under the new system code, one each for the VALIDATE, INITDATA and
		// EXECUTE stages, each acting only on /test/updateCard.
		TestDB.exec("insert into filter (NAME, TYPE_CODE, FILTER_DETAIL) values (?, 'VALIDATE', ?), (?, 'INITDATA', ?), (?, 'EXECUTE', ?)",
				sysCode, "if (apiData.getApi() == '/test/updateCard' && apiData.getData().get('CARD_NO') == 'BAD') validate.addError('bad card');",
				sysCode, "if (apiData.getApi() == '/test/updateCard') apiData.getData().put('CARD_NO', apiData.getData().get('CARD_NO') + '-F');",
				sysCode, "if (apiData.getApi() == '/test/updateCard') returnData.getExtraData().put('old', apiData.getData().get('$SYS_OLD_DATA').get(0).get('MEMBERCARD.CARD_NO'));");
		String phone = newPhone();
		TestDB.exec("insert into membercard (PHONE, CARD_NO) values (?, 'OLD')", phone);
		try {
			// The wrong key must be refused before the right one is checked and accepted.
			assertFalse(SysCheckUtil.checkFilterSysKey(sysCode, "wrongKey"));
			assertTrue(SysCheckUtil.checkFilterSysKey(sysCode, "filterKey"));
			// Per ENV_BUBU, this flag lets the execute filter read $SYS_OLD_DATA.
			ENV_BUBU.LOG_FILTER_MODEL = "true";

			// The validate filter rejects CARD_NO BAD with its own message.
			assertRuleException("/test/updateCard", data("PHONE", phone, "CARD_NO", "BAD"), "bad card");
			JSONObject updated = result(new API().call("/test/updateCard", data("PHONE", phone, "CARD_NO", "NEW")));

			// The old value comes from $SYS_OLD_DATA, taken before the update ran.
			assertEquals("OLD", updated.getJSONObject("extraData").getString("old"));
			// NEW-F shows that the init-data filter's change reached the update.
			assertEquals("NEW-F", result(new API().call("/test/listCards", data("PHONE", phone))).getJSONArray("data").getJSONObject(0).getString("MEMBERCARD.CARD_NO"));
		} finally {
			// Resets static flags and removes the filter rows, so other tests run without these
			// filters.
			ENV_BUBU.LOG_FILTER_MODEL = "false";
			ENV_BUBU.setCurrentFilterSysId(null);
			SysCheckUtil.checkFilterSysOk = false;
			TestDB.exec("delete from filter where NAME = ?", sysCode);
		}
	}
}
