/*
 * Tests ImportXml, which reads XML files below given directories, including ZIP entries and gzip
 * files, and writes a table per repeated tag path under a table prefix, each with a _KEY primary
 * key and a foreign key to its parent's table. Tags that never repeat under one parent become
 * columns of the parent's table. Tests either start main in a child JVM, because it ends with
 * System.exit, or construct ImportXml against a Map from TestDatabases. Results are read back over
 * JDBC through three helpers: tables lists names by prefix, keys prints primary and foreign keys,
 * and rows flattens a query into "v v v|" text.
 */
package com.velvorix.rdf_psf_lite.xml_import;

import static org.junit.jupiter.api.Assertions.*;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.TestDatabases;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

public class ImportXmlTest
{
	/**
	 * Exclusions passed to every direct ImportXml run; none of the XML files written here carries
	 * these names.
	 */
	static final String[] EXCLUDE = { "DEFINITIONS", "ReleaseInformation.xml" };

	@TempDir
	Path dir;

	/**
	 * The README command: an XML file, a ZIP with two entries and a folder and a GZ below a directory become tables with keys; each file's
	 * first catalog lacks an attribute that another file has, which stays NULL whichever file lists first
	 */
	@ParameterizedTest
	@ValueSource(strings = { "postgresql", "mariadb", "sqlite" })
	public void importsDirectoryAsTheCommandLineDoes(String kind) throws Exception
	{
		// The variable in is in/sub, but only in is passed as -xmldirs, so the subdirectory with
		// the ZIP and the GZ must be searched too.
		Path in = Files.createDirectories(dir.resolve("in/sub"));
		write(dir.resolve("in/catalog.xml"), "<?xml version=\"1.0\"?>\n<catalog version=\"1\"><info source=\"test\"/>"
				+ "<item id=\"a1\" kind=\"x\"><tag k=\"p\"/><tag k=\"q\"/>first</item><item id=\"a2\">second</item></catalog>");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(in.resolve("two.zip").toFile())))
		{
			// A folder entry with no bytes, which the import must pass over.
			z.putNextEntry(new ZipEntry("folder/"));
			z.putNextEntry(new ZipEntry("z1.xml"));
			z.write("<catalog version=\"2\"><item id=\"z1\">zip one</item><item id=\"z2\">zip two</item></catalog>".getBytes());
			z.putNextEntry(new ZipEntry("z2.xml"));
			z.write("<catalog version=\"3\"><info source=\"zip\"/><item id=\"z3\">zip three</item></catalog>".getBytes());
		}
		try (OutputStream o = new GZIPOutputStream(new FileOutputStream(in.resolve("one.xml.gz").toFile())))
		{
			// Only this catalog has a region attribute and only it lists after the zipped ones, so
			// REGION must appear as a column whichever file is read first.
			o.write("<catalog version=\"4\" region=\"south\"><item id=\"g1\" kind=\"y\">gz one</item></catalog>".getBytes());
		}
		// An absolute path, because the child JVM runs with the temp directory as its working
		// directory.
		String url = kind.equals("sqlite") ? "jdbc:sqlite:" + new File("target/rdf_imp_job.db").getAbsolutePath()
				: TestDatabases.url(kind, "rdf_imp_job");
		List<String> args = new ArrayList<>(List.of("-jdbcurl", url, "-xmldirs", dir.resolve("in").toString(), "-tableprefix", "XT_"));
		// SQLite takes no credentials, so -user and -pass go only to the server databases.
		if (!kind.equals("sqlite"))
			args.addAll(List.of("-user", TestDatabases.user(kind), "-pass", TestDatabases.pass(kind)));
		runMain(args);

		try (Connection c = DriverManager.getConnection(url, TestDatabases.user(kind), TestDatabases.pass(kind)))
		{
			// Names are upper-cased before comparing, since their stored case differs between
			// databases.
			assertEquals("[XT_CATALOG, XT_ITEM, XT_TAG]", tables(c, kind.equals("sqlite") ? "XT_" : "xt_").toString().toUpperCase());
			assertEquals("CATALOG_KEY", keys(c, "XT_CATALOG"));
			assertEquals("ITEM_KEY ITEM.CATALOG_KEY->CATALOG.CATALOG_KEY", keys(c, "XT_ITEM"));
			assertEquals("TAG_KEY TAG.ITEM_KEY->ITEM.ITEM_KEY", keys(c, "XT_TAG"));
			// Ordered by item id; INFO_SOURCE comes from the single info tag merged into the
			// catalog row, so catalogs without info give null, and KIND is set only on a1 and g1.
			assertEquals("1 test a1 x first|1 test a2 null second|4 null g1 y gz one|2 null z1 null zip one|"
					+ "2 null z2 null zip two|3 zip z3 null zip three|", rows(c, "select c.VERSION, c.INFO_SOURCE, i.ID, i.KIND, i.TEXT "
							+ "from XT_ITEM i join XT_CATALOG c on c.CATALOG_KEY = i.CATALOG_KEY order by i.ID"));
			// REGION exists only in the gzipped catalog; the other three stay null.
			assertEquals("1 null|2 null|3 null|4 south|", rows(c, "select VERSION, REGION from XT_CATALOG order by VERSION"));
			// tag repeats under a1, so it gets a table of its own keyed to ITEM.
			assertEquals("a1 p|a1 q|", rows(c, "select i.ID, t.K from XT_TAG t join XT_ITEM i on i.ITEM_KEY = t.ITEM_KEY order by t.K"));
		}
	}

	/** Missing mandatory options print the usage, an unknown option is named; both end without importing */
	@Test
	public void reportsMissingAndUnknownOptions() throws Exception
	{
		// -tableprefix is missing, so main must print the usage with the option list and create no
		// database.
		String out = runMain(List.of("-jdbcurl", "jdbc:sqlite:" + dir.resolve("x.db"), "-xmldirs", dir.toString()));
		assertTrue(out.contains("Usage:") && out.contains("-tableprefix"), out);
		// This call lacks -jdbcurl as well; the message must still name the unknown option.
		assertTrue(runMain(List.of("-tableprefix", "XT_", "-bogus", "1")).contains("Invalid argument -bogus"));
		assertFalse(dir.resolve("x.db").toFile().exists());
	}

	/** Tags that never repeat under one parent go into the parent's table, along a chain of merged parents */
	@Test
	public void mergesTagsThatNeverRepeatIntoTheirParent() throws Exception
	{
		// head occurs once under root and merges into it, and meta and title merge along that
		// chain into R_ROOT; link repeats under head, so it gets a table keyed to ROOT; name
		// occurs once per rec and merges into R_REC, while part repeats.
		write(dir.resolve("r.xml"), "<root v=\"1\">\n <head><meta m=\"x\"/><title>T</title><link h=\"a\"/><link h=\"b\"/></head>\n"
				+ " <rec id=\"1\"><name lang=\"en\">A</name><part n=\"1\"/><part n=\"2\"/></rec>\n <rec id=\"2\"><name>B</name><part n=\"3\"/></rec>\n</root>");
		Map map = TestDatabases.openEmpty("sqlite", "rdf_imp_rules", false, false);
		try
		{
			new ImportXml(map, new String[] { dir.toString() }, Logger.getLogger(ImportXml.class), EXCLUDE, "R_");
			Connection c = map.getDatabaseConnection();
			assertEquals("[R_LINK, R_PART, R_REC, R_ROOT]", tables(c, "R_").toString());
			// Keys count from 0; META_M and TITLE_TEXT carry the tag names without the merged
			// head.
			assertEquals("0 1 x T|", rows(c, "select ROOT_KEY, V, META_M, TITLE_TEXT from R_ROOT"));
			assertEquals("0 0 a|1 0 b|", rows(c, "select LINK_KEY, ROOT_KEY, H from R_LINK order by LINK_KEY"));
			assertEquals("0 0 1 en A|1 0 2 null B|", rows(c, "select REC_KEY, ROOT_KEY, ID, NAME_LANG, NAME_TEXT from R_REC order by REC_KEY"));
			// Part keys run on across records: 0 and 1 under rec 0, 2 under rec 1.
			assertEquals("0 0 1|1 0 2|2 1 3|", rows(c, "select PART_KEY, REC_KEY, N from R_PART order by PART_KEY"));
			// R_LINK's foreign key points at ROOT, since its parent head has no table.
			assertEquals("LINK_KEY LINK.ROOT_KEY->ROOT.ROOT_KEY", keys(c, "R_LINK"));
		}
		finally
		{
			map.close();
		}
	}

	/**
	 * One tag at paths that differ in a lowercase element, one a prefix of the other (item, items), or in depth (r/n, r/n/n)
	 * gets a table for each path
	 */
	@Test
	public void namesTablesOfOneTagAtPathsDifferingInLowercase() throws Exception
	{
		// n sits under item, under items, directly under r, and under another n, which gives four
		// tables.
		write(dir.resolve("n.xml"), "<r><item><n k=\"1\"/><n k=\"2\"/></item><items><n k=\"3\"/><n k=\"4\"/></items><n k=\"5\"><n k=\"6\"/><n k=\"7\"/></n><n k=\"8\"/></r>");
		Map map = TestDatabases.openEmpty("sqlite", "rdf_imp_names", false, false);
		try
		{
			new ImportXml(map, new String[] { dir.toString() }, Logger.getLogger(ImportXml.class), EXCLUDE, "N_");
			Connection c = map.getDatabaseConnection();
			assertEquals("[N_N, N_N_ITEMS, N_N_N, N_N_N_N, N_R]", tables(c, "N_").toString());
			// Traced by the expected values: N_N holds 1 and 2 under item, N_N_ITEMS 3 and 4,
			// N_N_N 5 and 8, N_N_N_N 6 and 7; replace and trim turn the row separators into
			// spaces.
			assertEquals("1 2 3 4 5 8 6 7", rows(c, "select K from N_N union all select K from N_N_ITEMS union all select K from N_N_N "
					+ "union all select K from N_N_N_N").replace('|', ' ').trim());
		}
		finally
		{
			map.close();
		}
	}

	/** An attribute named description gets a column that the database takes */
	@ParameterizedTest
	@ValueSource(strings = { "postgresql", "mariadb" })
	public void importsAttributeNamedDescription(String kind) throws Exception
	{
		write(dir.resolve("d.xml"), "<r><i description=\"x\"/><i description=\"y\"/></r>");
		Map map = TestDatabases.openEmpty(kind, "rdf_imp_desc", false, false);
		try
		{
			new ImportXml(map, new String[] { dir.toString() }, Logger.getLogger(ImportXml.class), EXCLUDE, "D_");
			// The attribute lands in a column named DESC_.
			assertEquals("x|y|", rows(map.getDatabaseConnection(), "select DESC_ from D_I order by I_KEY"));
		}
		finally
		{
			map.close();
		}
	}

	/** Text and attribute values over 4000 characters are cut and a warning names them */
	@Test
	public void truncatesLongStringsWithWarning() throws Exception
	{
		// The first i has a 4100-character attribute and the second a 4005-character text, both
		// over the 4000 limit.
		write(dir.resolve("t.xml"), "<r><i b=\"" + "x".repeat(4100) + "\">t</i><i b=\"y\">" + "z".repeat(4005) + "</i></r>");
		List<String> warnings = new ArrayList<>();
		// A logger of its own, so the appender sees only this import's messages.
		Logger log = Logger.getLogger("rdf_imp_truncation");
		// Collects WARN messages; the list is synchronized because they arrive on another thread.
		log.addAppender(new AppenderSkeleton()
		{
			protected void append(LoggingEvent e)
			{
				if (e.getLevel() == Level.WARN)
					synchronized (warnings)
					{
						warnings.add(e.getRenderedMessage());
					}
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				return false;
			}
		});
		Map map = TestDatabases.openEmpty("sqlite", "rdf_imp_trunc", false, false);
		try
		{
			new ImportXml(map, new String[] { dir.toString() }, log, EXCLUDE, "T_");
			// Both long values are cut to 4000, while the short ones keep length 1.
			assertEquals("1 4000|4000 1|", rows(map.getDatabaseConnection(), "select length(TEXT), length(B) from T_I order by I_KEY"));
		}
		finally
		{
			map.close();
		}
		// the warning is logged on the event thread, before a dialog is shown
		for (int i = 0; i < 100 && warnings.isEmpty(); i++)
			Thread.sleep(100);
		synchronized (warnings)
		{
			// One warning names both the cut attribute and the cut text.
			assertEquals(1, warnings.size());
			assertTrue(warnings.get(0).contains("Truncated attribute value for T_I.B"), warnings.get(0));
			assertTrue(warnings.get(0).contains("Truncated text string for table T_I"), warnings.get(0));
		}
		// Waits up to 5 seconds for a dialog unless headless, then disposes every window so none
		// outlives the test.
		for (int i = 0; i < 50 && !GraphicsEnvironment.isHeadless() && Window.getWindows().length == 0; i++)
			Thread.sleep(100);
		for (Window w : Window.getWindows())
			w.dispose();
	}

	/** A second import with the same prefix drops the first one's tables, though foreign keys link them */
	@ParameterizedTest
	@ValueSource(strings = { "postgresql", "mariadb" })
	public void reimportReplacesTablesLinkedByForeignKeys(String kind) throws Exception
	{
		Map map = TestDatabases.openEmpty(kind, "rdf_imp_again", false, false);
		try
		{
			write(dir.resolve("a.xml"), "<r><i><j/><j/></i><i/></r>");
			new ImportXml(map, new String[] { dir.toString() }, Logger.getLogger(ImportXml.class), EXCLUDE, "RI_");
			assertTrue(map.tableExists("RI_J"));
			// The new file has no j, so RI_J must be dropped although its foreign key points at
			// RI_I.
			write(dir.resolve("a.xml"), "<r><i/><i/><i/></r>");
			new ImportXml(map, new String[] { dir.toString() }, Logger.getLogger(ImportXml.class), EXCLUDE, "RI_");
			assertEquals("[ri_i, ri_r]", tables(map.getDatabaseConnection(), "ri_").toString());
			// Three rows show the old RI_I rows were replaced, not appended.
			assertEquals("3|", rows(map.getDatabaseConnection(), "select count(*) from RI_I"));
		}
		finally
		{
			map.close();
		}
	}

	/** Runs ImportXml.main in its own JVM, as main ends with System.exit, and returns its output */
	private String runMain(List<String> args) throws Exception
	{
		// Same java as the running JVM; the class path comes from the surefire property when that
		// is set, otherwise from java.class.path.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), ImportXml.class.getName()));
		cmd.addAll(args);
		// the program writes its log file into the working directory
		File out = dir.resolve("out.txt").toFile();
		// Output and errors are merged into out.txt, and the working directory is the temp folder.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out).start();
		int exit = p.waitFor();
		String text = Files.readString(out.toPath());
		// Main must exit with 0 even when it prints the usage or rejects an option; the output
		// serves as the failure message.
		assertEquals(0, exit, text);
		return text;
	}

	private static void write(Path file, String text) throws Exception
	{
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	private static List<String> tables(Connection c, String prefix) throws Exception
	{
		List<String> names = new ArrayList<>();
		// The prefix is a LIKE pattern, so its underscore matches any one character.
		try (ResultSet r = c.getMetaData().getTables(c.getCatalog(), null, prefix + "%", new String[] { "TABLE" }))
		{
			while (r.next())
				names.add(r.getString("TABLE_NAME"));
		}
		// Sorted so comparisons do not depend on the order the metadata returns.
		names.sort(null);
		return names;
	}

	/** Primary key column, then each foreign key as TABLE.COLUMN->TABLE.COLUMN without the prefix */
	private static String keys(Connection c, String table) throws Exception
	{
		DatabaseMetaData md = c.getMetaData();
		// An empty prefix lists every table; the name found is used in its stored case for the key
		// lookups.
		for (String t : tables(c, ""))
			if (t.equalsIgnoreCase(table))
				table = t;
		String s;
		try (ResultSet r = md.getPrimaryKeys(c.getCatalog(), null, table))
		{
			// The table must have a primary key; only its first column is read.
			assertTrue(r.next(), table);
			s = r.getString("COLUMN_NAME");
		}
		try (ResultSet r = md.getImportedKeys(c.getCatalog(), null, table))
		{
			while (r.next())
				s += " " + r.getString("FKTABLE_NAME").replaceFirst(".*?_", "") + "." + r.getString("FKCOLUMN_NAME") + "->"
						+ r.getString("PKTABLE_NAME").replaceFirst(".*?_", "") + "." + r.getString("PKCOLUMN_NAME");
		}
		// Upper-cased, since column names come back in different case per database.
		return s.toUpperCase();
	}

	/** Rows as "v v v|", numbers without fractions */
	private static String rows(Connection c, String sql) throws Exception
	{
		StringBuilder b = new StringBuilder();
		try (Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql))
		{
			ResultSetMetaData md = r.getMetaData();
			while (r.next())
			{
				for (int i = 1; i <= md.getColumnCount(); i++)
				{
					String v = r.getString(i);
					// Numbers like "3.00" or "3." print as "3"; a null value appends as "null".
					b.append(i > 1 ? " " : "").append(v != null && v.matches("\\d+\\.0*") ? v.substring(0, v.indexOf('.')) : v);
				}
				b.append('|');
			}
		}
		return b.toString();
	}
}
