/*
 * The select built here goes through two paths. It is printed as JSON, and that same JSON is
 * parsed back with Select.cqn, so the "built" and "parsed" lines can be compared. The model read
 * from example/model.json supplies the shop.Books entity. That entity is the source for resolving
 * the column-less select and the row type of a hand-built result, whose rows are then read through
 * the Book interface.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.sap.cds.Result;
import com.sap.cds.ResultBuilder;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.CdsName;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.util.CqnStatementUtils;

/** Reads a model, builds and parses a select, resolves '*' and reads rows through an interface. */
public class Example {

	public interface Book {
		/**
		 * Maps this getter to the row key "ID", the key used in the row maps built below.
		 */
		@CdsName("ID")
		Integer getID();

		String getTitle();
	}

	public static void main(String[] args) throws Exception {
		CdsModel model = CdsModelReader.read(Files.readString(Path.of("example/model.json")));
		CdsEntity books = model.getEntity("shop.Books");

		CqnSelect select = Select.from("shop.Books")
				.columns(CQL.get("title"), CQL.to("author").expand(List.<CqnSelectListItem>of(CQL.get("name"))))
				.where(b -> b.get("stock").gt(0)).orderBy("title").limit(10);
		System.out.println("built:    " + select.toJson());

		CqnSelect parsed = Select.cqn(select.toJson());
		System.out.println("parsed:   " + parsed.toJson());

		// Select.from(books) names no columns, so resolveStar derives its select list from the
		// books entity.
		CqnSelect all = CqnStatementUtils.resolveStar(Select.from(books), books);
		System.out.println("resolved: " + all.toJson());

		// Each row is a plain map keyed "ID" and "title". The entity only sets the result's row
		// type.
		Result result = ResultBuilder.create().rowType(books)
				.rows(List.of(Map.of("ID", 1, "title", "Emma"), Map.of("ID", 2, "title", "Persuasion"))).result();
		// listOf hands out each row as a Book, so getID() and getTitle() read the row's values.
		for (Book book : result.listOf(Book.class)) {
			System.out.println("book:     " + book.getID() + " " + book.getTitle());
		}
	}
}
