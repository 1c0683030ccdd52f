package com.lanvebex.requirements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import matrix.util.StringList;

class ReqCodeHelpersTest {

	@Test
	void requiredValuesRefuseNullAndEmptyButBlankIsOnlyRefusedByTheBlankCheck() {
		assertThrows(IllegalArgumentException.class, () -> ReqCodeHelpers.requireNonNullAndNonEmpty(null));
		assertThrows(IllegalArgumentException.class, () -> ReqCodeHelpers.requireNonNullAndNonEmpty(""));
		ReqCodeHelpers.requireNonNullAndNonEmpty(" ");
		assertTrue(ReqCodeHelpers.nonNullAndNonEmpty(" "));
		assertFalse(ReqCodeHelpers.nonNullAndNonBlank(" "));
		assertTrue(ReqCodeHelpers.isNullOrEmpty(null));
	}

	@Test
	void selectListsAreCopiesOfTheCallersValues() {
		List<String> selects = new ArrayList<>(List.of("id", "type"));
		StringList copy = ReqCodeHelpers.asStringList(selects);
		selects.add("name");
		assertEquals(List.of("id", "type"), copy);
		assertEquals(1, ReqCodeHelpers.asStringList((String) null).size());
	}
}
