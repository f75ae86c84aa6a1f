/*
 * Reads the bookshop model from a classpath resource and checks two things derived from it: the
 * on-conditions that AssociationAnalyzer produces for associations, as CQN JSON, and the runtime
 * compatibility mode chosen from the compiler's major version.
 */
package com.sap.cds.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.util.CdsModelUtils;

class AssociationAnalyzerTest {

	static CdsModel model() throws IOException {
		// The resource bytes are decoded with the platform default charset.
		return CdsModelReader.read(new String(AssociationAnalyzerTest.class.getResourceAsStream("/model.json").readAllBytes()));
	}

	String on(CdsModel model, String entity, String association) {
		return new AssociationAnalyzer().getOnCondition(model.getEntity(entity).getElement(association)).toJson();
	}

	@Test
	void onConditionOfManagedAssociationsAndSelfBacklinks() throws IOException {
		CdsModel model = model();
		// Each expected condition compares a foreign key, such as author_ID, with the key it
		// refers to, such as author.ID. For the backlink books from Authors, the condition
		// compares books.author_ID with ID.
		assertEquals("{\"xpr\":[{\"ref\":[\"author_ID\"]},\"=\",{\"ref\":[\"author\",\"ID\"]}]}",
				on(model, "my.bookshop.Books", "author"));
		assertEquals("{\"xpr\":[{\"ref\":[\"books\",\"author_ID\"]},\"=\",{\"ref\":[\"ID\"]}]}",
				on(model, "my.bookshop.Authors", "books"));
		assertEquals("{\"xpr\":[{\"ref\":[\"chapters\",\"book_ID\"]},\"=\",{\"ref\":[\"ID\"]}]}",
				on(model, "my.bookshop.Books", "chapters"));
	}

	@Test
	void compatibilityModeFollowsCompilerMajorVersion() throws IOException {
		int major = CdsModelUtils.compilerVersion(model()).getMajor();
		assertTrue(new RuntimeCompatibilityMode(major).rejectVirtualElements());
		assertFalse(new RuntimeCompatibilityMode(1).rejectVirtualElements());
		// Major 1 and the model's own major are accepted, while 3 is rejected with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new RuntimeCompatibilityMode(3));
	}
}
