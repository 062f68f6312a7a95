/*
 * Checks the mapping model read from executor-mappings.xml and the SQL built from it. The shared
 * Mappings instance supplies each class's PersistentClass. The tests read its identifiers,
 * generator settings, property types and columns, and compare the select, insert, update and
 * delete text it produces. They also confirm that bad mappings and bad documents raise
 * MappingException. Finally they load Mappings in a separate class loader to see how a broken
 * mapping file is logged.
 */
package cz.drabevex.sql.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cz.drabevex.sql.Fixtures;
import cz.drabevex.sql.Wrapper;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * src/test/resources/executor-mappings.xml and the SQL text built from it.
 */
public class MappingsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static PersistentClass mapping(Class clazz) {
        return Mappings.getInstance().getClass(clazz);
    }

    @Test
    public void mappingFile() throws Exception {
        PersistentClass item = mapping(Fixtures.Item.class);
        assertEquals("item", item.getTable());
        assertTrue(item.getIdentifier().isNotGenerated());
        // Types are Java names in Property's form: primitive int and boolean, and fully qualified
        // class names.
        assertEquals("int", item.getIdentifier().getType());
        assertEquals("java.lang.String", item.getProperty("name").getType());
        Property created = item.getProperty("created");
        assertEquals("java.util.Date", created.getType());
        // The column and SQL type differ from the property name, so the file must give them
        // itself.
        assertEquals("created_at", created.getColumn());
        assertEquals("datetime", created.getSqlType());
        assertEquals("boolean", item.getProperty("active").getType());

        Identifier tagId = mapping(Fixtures.Tag.class).getIdentifier();
        assertTrue(tagId.isCustom());
        assertEquals("100", tagId.getGeneratorProperties().getProperty("start"));
        // generateId runs the configured generator and yields a Long.
        assertTrue(tagId.generateId() instanceof Long);
        assertTrue(mapping(Fixtures.AutoRow.class).isAutoinc());
        // Group is autoincrementing yet has no table, so it cannot produce SQL, as refusedMappings
        // shows.
        assertTrue(mapping(Fixtures.Group.class).isAutoinc());
        assertNull(mapping(Fixtures.Group.class).getTable());
        assertNull(Mappings.getInstance().getClass(String.class));
    }

    @Test
    public void sqlText() throws Exception {
        PersistentClass pc = mapping(Fixtures.Tag.class);
        Fixtures.Tag tag = new Fixtures.Tag();
        tag.setId(5);
        tag.setLabel("it's");
        String table = "\"Fixtures$Tag\"";
        // The select lists every column, id first, quoted with double quotes, and picks the row by
        // id=5.
        assertEquals("select \"id\",\"label\" from " + table + " where \"id\"=5", pc.getSelectQuery(tag));
        // With a property name, the where clause is left open for the caller to append the
        // condition.
        assertEquals("select \"id\",\"label\" from " + table + " where ", pc.getSelectQuery(tag, "label"));
        // The insert takes a fresh id from the generator instead of the bean's 5, so only the
        // 1\d\d shape (100 to 199) is checked; the quote in the label is doubled.
        assertTrue(pc.getInsertQuery(tag).matches("insert into \"Fixtures\\$Tag\" \\(\"id\",\"label\"\\) values \\(1\\d\\d,'it''s'\\)"));
        // The update sets every column except the id.
        assertEquals("update " + table + " set \"label\"='it''s' where \"id\"=5", pc.getUpdateQuery(tag));
        assertEquals("update " + table + " set \"label\"='it''s' where ", pc.getUpdateQuery(tag, "label"));
        assertEquals("delete from " + table + " where \"id\"=5", pc.getDeleteQuery(tag));
        assertEquals("delete from " + table + " where ", pc.getDeleteQuery(tag, "label"));

        PersistentClass auto = mapping(Fixtures.AutoRow.class);
        // The auto-increment id column is left out, and the null label becomes the keyword null,
        // as put(Object) gives, not the '' that put(String) gives.
        assertEquals("insert into \"auto_row\" (\"label\") values (null)", auto.getInsertQuery(new Fixtures.AutoRow()));
        assertEquals("select last_auto_value(\"auto_row\")", auto.getAutoIdQuery());

        Fixtures.Item item = new Fixtures.Item();
        item.setCreated(Wrapper.TIMESTAMP.parse("2001-02-03 04:05:06"));
        String insert = mapping(Fixtures.Item.class).getInsertQuery(item);
        // A Date property is written as a full timestamp literal.
        assertTrue(insert, insert.contains("'2001-02-03 04:05:06'"));
    }

    @Test
    public void refusedMappings() throws Exception {
        try {
            // A mapping without a table cannot produce SQL.
            mapping(Fixtures.Group.class).getSelectQuery(new Fixtures.Group());
            fail();
        } catch (MappingException expected) {
        }
        try {
            // An unknown property name throws MappingException rather than returning null.
            mapping(Fixtures.Tag.class).getProperty("missing");
            fail();
        } catch (MappingException expected) {
        }
        Document duplicate = DocumentHelper.parseText("<mappings><class name=\"cz.drabevex.sql.Fixtures$Tag\">"
                + "<id name=\"id\"/><property name=\"label\"/><property name=\"label\"/></class></mappings>");
        try {
            // Binding into a fresh Mappings checks one document on its own; listing a property
            // twice is refused.
            Binder.bind(duplicate, new Mappings());
            fail();
        } catch (MappingException expected) {
            assertTrue(expected.getMessage().startsWith("duplicate mapping for property"));
        }
        Document noGenerator = DocumentHelper.parseText("<mappings><class name=\"cz.drabevex.sql.Fixtures$Tag\">"
                + "<id name=\"id\" generator=\"custom\"><generator class=\"no.such.Generator\"/></id></class></mappings>");
        try {
            // A custom generator class that cannot be loaded makes the bind fail.
            Binder.bind(noGenerator, new Mappings());
            fail();
        } catch (MappingException expected) {
        }
        // Built by hand without an identifier, so building the insert throws.
        PersistentClass noId = new PersistentClass();
        noId.setMappedClass(Fixtures.Tag.class);
        noId.setTable("tag");
        Property label = new Property();
        label.setName("label");
        label.setType("java.lang.String");
        noId.addNewProperty(label);
        try {
            noId.getInsertQuery(new Fixtures.Tag());
            fail();
        } catch (MappingException expected) {
        }
    }

    @Test
    public void brokenMappingFileIsLogged() throws Exception {
        File dir = tmp.newFolder();
        // A truncated mapping file, placed in a folder that comes first on the new class path.
        Files.write(new File(dir, "executor-mappings.xml").toPath(), "<mappings><class".getBytes());
        // The path holds only the temp folder and the code locations of the mapping classes, dom4j
        // and commons-logging, so the new loader defines its own Mappings and finds the broken
        // file.
        URL[] path = {dir.toURI().toURL(), location(Mappings.class), location(Document.class), location(LogFactory.class)};
        final StringBuffer logged = new StringBuffer();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged.append(record.getMessage()).append(' ').append(record.getThrown()).append('\n');
            }
            public void flush() {
            }
            public void close() {
            }
        };
        // The platform loader is the parent, so the application's already loaded copy of Mappings
        // cannot be picked up instead.
        ClassLoader loader = new URLClassLoader(path, ClassLoader.getPlatformClassLoader());
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        // Set as the thread's context loader too, then restored in finally so later tests are
        // unaffected.
        Thread.currentThread().setContextClassLoader(loader);
        // The handler goes on the java.util.logging root logger; commons-logging in the new loader
        // is expected to log through it.
        Logger.getLogger("").addHandler(handler);
        try {
            // Initializing the class reads the mapping file; forName returning normally shows the
            // read error is logged, not thrown.
            Class.forName(Mappings.class.getName(), true, loader);
        } finally {
            Logger.getLogger("").removeHandler(handler);
            Thread.currentThread().setContextClassLoader(context);
        }
        assertTrue(logged.toString(), logged.indexOf("cannot map classes to tables " + MappingException.class.getName()
                + ": Error reading resource: /executor-mappings.xml") >= 0);
        assertTrue(logged.toString(), logged.indexOf("(1): XML document structures must start and end") >= 0);
    }

    private static URL location(Class clazz) {
        // Gives the class path entry, a folder or a jar, that the class was loaded from.
        return clazz.getProtectionDomain().getCodeSource().getLocation();
    }
}
