/*
 * Checks the local store after sign-in and sync: the user, the session, the document counts, a
 * stored document and keyword and text search over the synced data. It also feeds the document
 * list parser mixed JSON and records, through its callback, what it hands on for each document.
 */
package me.organize.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import me.organize.android.AppTestRunner;
import me.organize.android.Host;
import me.organize.android.json.DocumentsJsonParser;
import me.organize.android.model.dao.Document;
import me.organize.android.model.dao.User;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.view.adapters.search.SearchKeyword;

import stubs.server.ReplacementServer;

@RunWith(AppTestRunner.class)
public class DatabaseManagerTest {
    @Test
    public void signInAndSyncStoreWhatSearchFinds() throws Exception {
        ReplacementServer server = Host.server();
        server.addUser("dora@example.org", "secret", "Dora", "Data");
        ReplacementServer.Document bill = server.addDocument("dora@example.org", "Phone bill", "text/plain", "Monthly phone charges".getBytes("UTF-8"));
        bill.tags.add("telecom");
        // Tag and category on the bill are what the keyword searches below should find.
        bill.category = "CAT_2";
        ReplacementServer.Document letter = server.addDocument("dora@example.org", "Letter", "text/plain", "Dear customer".getBytes("UTF-8"));
        // With its flags cleared the letter is expected outside the inbox, giving the counts one
        // inbox and one archive.
        letter.flags.clear();

        Host.signIn("dora@example.org", "secret");
        Host.until(() -> OrganizeManager.getInstance().isSynchronized());

        DatabaseManager db = DatabaseManager.getInstance();
        User user = db.getCurrentUser();
        assertEquals("dora@example.org Dora Data", user.getMail() + " " + user.getName());
        // The session cookie is expected to end with "=" followed by the session id.
        assertTrue(db.getActiveSession().getCookie().endsWith("=" + db.getActiveSession().getSessid()));
        assertEquals("1 1", user.getInboxCount() + " " + user.getArchiveCount());
        Document stored = db.getDocument(bill.uuid);
        assertEquals("Phone bill|Monthly phone charges|CAT_2|true", stored.getTitle() + "|" + stored.getText() + "|" + stored.getBase_category() + "|" + stored.getInbox());

        // A tag keyword is keyed by the local tag id as text; a category keyword is keyed by the
        // category code itself.
        SearchKeyword tag = keyword(SearchKeyword.Type.TAG, String.valueOf(db.getTag("telecom").getId()));
        SearchKeyword category = keyword(SearchKeyword.Type.CATEGORY, "CAT_2");
        // Keywords and text are combined so that all must match: both keywords find the bill, and
        // "custom" matches only the letter's text through "customer", while the tag plus "custom"
        // finds nothing.
        assertEquals(Arrays.asList(bill.uuid), search(Arrays.asList(tag, category), null));
        assertEquals(Arrays.asList(letter.uuid), search(Collections.<SearchKeyword>emptyList(), "custom"));
        assertEquals(Collections.emptyList(), search(Arrays.asList(tag), "custom"));
    }

    @Test
    public void documentListParserSkipsNestedArraysAndReadsTheRest() throws Exception {
        // Nested arrays inside docs are skipped, as is the empty array inside contact_instances; a
        // document without contacts gets null.
        String json = "{\"docs\": [[1, [2]], {\"uuid\": \"a\", \"contact_instances\": [[], {\"contact_uuid\": \"c\"}]}, {\"uuid\": \"b\"}], \"N\": 2}";
        List<String> parsed = new ArrayList<>();
        DocumentsJsonParser parser = new DocumentsJsonParser(new ByteArrayInputStream(json.getBytes("UTF-8")),
                (document, contacts, tags) -> parsed.add(document.getUuid() + " " + contacts));
        parser.parseDocuments();
        assertEquals(Arrays.asList("a [{\"contact_uuid\":\"c\"}]", "b null"), parsed);
        assertEquals(2, parser.getDocumentsCount());
    }

    private static SearchKeyword keyword(SearchKeyword.Type type, String key) {
        SearchKeyword keyword = new SearchKeyword();
        keyword.type = type;
        keyword.key = key;
        return keyword;
    }

    private static List<String> search(List<SearchKeyword> keywords, String text) {
        List<String> uuids = new ArrayList<>();
        for (Document document : DatabaseManager.getInstance().getDocumentsBySearchCriteria(keywords, text)) {
            uuids.add(document.getUuid());
        }
        return uuids;
    }
}
