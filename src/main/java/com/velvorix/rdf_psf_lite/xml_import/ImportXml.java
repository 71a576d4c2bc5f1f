package com.velvorix.rdf_psf_lite.xml_import;

import com.velvorix.rdf_psf_lite.Map;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/** Writing XML files to a database */
public class ImportXml implements ContentHandler {

	/**  Prefix for all generated tables and columns. Prevents from name clashes with existing tables/columns in the DB */
	public String tablePrefix;

	/** 
	 * Database type, as returned by the map */
	private int dbType;

	/** 
	 * The collection of all TagTables */
	private HashMap<String, TagTable> tagTables;

	/**
	 *  If true then primary/foreign keys will be added during creation of the tables. If false they are added after the data has been inserted. */
	private boolean createPrimaryAndForeignKeysOnCreateTable;

	/** List of files to exclude from the import */
	private String[] filesToExclude;

	/** The logger */
	private Logger log;

	// variables used for state information during the parsing of the XML file 
	private TagTable currentTagTableDuringParsing;
	private String currentXmlPathDuringParsing;
	/// true if reading the schema, false if importing the data
	private boolean readSchema;
	private Map map;
	private int totalNumFilesRead;
	/**
	 * Warnings about strings which got truncated during the import
	 */
    private String truncationWarnings;

	/** 
	 * Constructor.  Reads all the input files and writes XML content to DB  
	 * 
	 * @param map
	 *            the map - never null.
	 * @param paths
	 *            the paths - Relative or absolute paths of the files or directory of files. The content of all ZIP, GZ and XML files in these directories is inserted into the database. The order they appear here does not matter.
	 * @param logListener
	 *            the logListener - never null.
	 * @param filesToExclude
	 *            Array of file suffixes that will be excluded.
	 * @param tablePrefix
	 *            prefix for all generated tables
	 * @throws Exception
	 *             if the insertion failed
	 */
	public ImportXml(Map map, String[] paths, Logger logListener, String[] filesToExclude, String tablePrefix) throws Exception {
		this.map = map;
		this.dbType = map.getDatabaseType();
		this.log = logListener;
		this.tablePrefix = tablePrefix;
		truncationWarnings = "";

		if (paths.length < 1) throw new Exception("At least one file is needed if loading data");

		this.filesToExclude = filesToExclude;
		// Only database type 4 gets keys at table creation; all others get them after the data is
		// loaded.
		this.createPrimaryAndForeignKeysOnCreateTable = dbType == 4;

		map.dropAllTablesWithPrefix(tablePrefix);
		long startTime = System.currentTimeMillis();
		tagTables = new HashMap<String, TagTable>();

		// read schema only
		totalNumFilesRead = importPaths(paths, this.dbType, true);
		logListener.info("Finished reading " + totalNumFilesRead + " files phase 1 after " + Math.round((System.currentTimeMillis() - startTime) / 60000.0) + " minutes");
		logListener.info("--------------------------------------\n");

		// A tag that never occurred twice under the same parent element is folded into its
		// parent's table. The loop follows the merge chain so each merged table points at the
		// table that really holds its data, and repoints tables already merged into this one.
		for (TagTable t : tagTables.values()) {
			if (t.canBeMergedIntoParent && t.parentTagTable != null) {
				// Merge this tag into its parent
				t.mappedIntoTable = t.parentTagTable;

				// follow the chain up to the table the parent itself got merged into
				while (t.mappedIntoTable.mappedIntoTable != null) {
					t.mappedIntoTable = t.mappedIntoTable.mappedIntoTable;
				}

				t.parentTagTable = t.mappedIntoTable;
				logListener.info("Merging tag '" + t.xmlPath + "' [" + t.tableName + "] into parent '" + t.parentTagTable.xmlPath + "' [" + t.parentTagTable.tableName + "]");

				// find any other tables that were mapped into this one & move them up
				for (TagTable mappedKid : tagTables.values()) {
					if (mappedKid.mappedIntoTable == t) {
						mappedKid.mappedIntoTable = t.mappedIntoTable;
						mappedKid.parentTagTable = t.mappedIntoTable;
					}
					if (mappedKid.parentTagTable == t) {
						mappedKid.parentTagTable = t.mappedIntoTable;
					}
				}
			}
		}

		// Table creation has to be done after merging tags
		createTablesInDatabase();

		// Read data
		this.importPaths(paths, this.dbType, false);

		// Autocommit is switched off briefly so commit is valid on drivers that reject commit in
		// autocommit mode, then the old setting is restored.
		boolean saveAutoCommit = map.getDatabaseConnection().getAutoCommit();
		map.getDatabaseConnection().setAutoCommit(false);
		map.commit();
		map.getDatabaseConnection().setAutoCommit(saveAutoCommit);

		// Some DBs might allow to create all tables with keys in one go,
		// some would complain when some required tables do not yet exist.
		if (!createPrimaryAndForeignKeysOnCreateTable) {
			// All primary keys are created before any foreign key, because a foreign key needs the
			// referenced key to exist.
			for (TagTable t : tagTables.values()) {
				if (t.mappedIntoTable == null) t.createPrimaryKeyInDatabase();
			}
			for (TagTable t : tagTables.values()) {
				if (t.mappedIntoTable == null && t.parentTagTable != null) t.createForeignKeyInDatabase();
			}
		}

		// For debugging/statistical purposes
		for (TagTable t : tagTables.values()) {
			if (t.mappedIntoTable == null) t.printStatistics();
		}
		// Cleanup
		for (TagTable t : tagTables.values()) {
			t.insertsDone();
		}
		map.getDatabaseConnection().setAutoCommit(false);
		map.commit();

		logListener.info("Finished after " + Math.round((System.currentTimeMillis() - startTime) / 60000.0) + " minutes");

        // The dialog runs on the Swing event thread, as Swing requires, and is shown only when
        // some text was truncated.
        if (truncationWarnings.length() > 0) {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					log.warn("\n\n" + truncationWarnings + "\n\n");
					JOptionPane.showMessageDialog(null, "Some XML text/attriubte strings had to be truncated. Please see the log.", "Oversized Strings in XML", JOptionPane.WARNING_MESSAGE);
				}
			});
		}
	}

	/**
	 * <code>paths</code> may also be a directory. Recursively goes through subdirectories too. Reads files from the file system. Subroutine used ONLY in constructor.
	 * 
	 * @param paths
	 *            paths Relative or absolute paths of the files or directory of files. The content of all ZIP, GZ and XML files in these directories is inserted into the database. The order they appear here does not matter.
	 * @param dbType
	 *            dbType Database type
	 * @param readSchema
	 *            readSchema true=reading the schema, false=saving into database
	 * @return Total number of files read - you might use that number for a progress bar
	 */
	private int importPaths(String paths[], int dbType, boolean readSchema) throws SQLException, SAXException, IOException {
		int numFilesRead = 0;

		for (int p = 0; p < paths.length; p++) {
            String filePath = paths[p];
			// A null or empty entry fails the whole import rather than being skipped.
			if (filePath == null || filePath.isEmpty()) throw new FileNotFoundException("File '" + filePath + "' not found.");
			numFilesRead += importPathRecursively(paths[p], paths[p], readSchema);
		}

		// Pending batched inserts are flushed only in the data pass; the schema pass writes
		// nothing.
		if (readSchema == false) {
			for (TagTable t : tagTables.values()) {
				t.executeBatch();
			}
			map.commit();
		}

		return numFilesRead;
	}

	/**
	 * Goes through directories recursively, and processes all files. Subroutine of importPaths
	 * 
	 * @param filePath
	 * @param workingDirectory
	 * @param readSchema
	 */
	private int importPathRecursively(String filePath, String workingDirectory, boolean readSchema) throws SQLException, SAXException, IOException {
		int numFilesRead = 0;

		// Is it excluded?
		if (filesToExclude != null) {
			for (String f : filesToExclude) {
				// Exclusion matches the end of the path relative to the root given on the command
				// line, so a suffix such as a directory name excludes the whole subtree.
				if ((filePath.substring(workingDirectory.length())).endsWith(f)) {
					log.info("Excluding directory: " + filePath);
					return numFilesRead;
				}
			}
		}

		// Is this a directory?
		File dir = new File(filePath);
		if (!dir.isDirectory()) {
			// No, this file itself must be an XML file
			numFilesRead += importFile(filePath, workingDirectory, readSchema);
		}

		// For a plain file listFiles returns null, which ends the recursion here.
		File[] files = dir.listFiles();
		if (files == null) return numFilesRead;
		for (int f = 0; f < files.length; f++) {
			numFilesRead += importPathRecursively(files[f].getPath(), workingDirectory, readSchema);
		}

		return numFilesRead;
	}

	/**
	 * Opens a ZIP, GZ or XML file and passes its XML content on to be parsed. Other file types are skipped quietly.
	 * 
	 * @param filePath
	 * @param workingDirectory
	 */
	private int importFile(String filePath, String workingDirectory, boolean readSchema) throws SAXException, IOException {
		int numFilesRead = 0;

        String filename = new File(filePath).getName();
		try (final InputStream is = new FileInputStream(filePath)) {
			if (filePath.toLowerCase().endsWith(".zip")) {
				try (final ZipInputStream isz = new ZipInputStream(is)) {
					ZipEntry entry;
					while ((entry = isz.getNextEntry()) != null) {
						// a folder entry has no content to parse
						if (entry.isDirectory())
							continue;
						// The parser closes its input at the end, which must not close the ZIP stream
						InputStream entryStream = new FilterInputStream(isz) {
							@Override
							public void close() {
							}
						};
						numFilesRead += parseXmlStream(entryStream, filePath + "/" + entry.getName(), entry.getName(), workingDirectory, readSchema);
					}
				}
			} else if (filePath.toLowerCase().endsWith(".gz")) {
				try (final GZIPInputStream isgz = new GZIPInputStream(is)) {
					// The name for logging drops the ".gz" suffix, three characters.
					numFilesRead += parseXmlStream(isgz, filePath, filename.substring(0, filename.length() - 3), workingDirectory, readSchema);
				}
			} else if (filePath.toLowerCase().endsWith(".xml")) {
				numFilesRead += parseXmlStream(is, filePath, filename.substring(0, filename.length() - 4), workingDirectory, readSchema);
			}
		}

		return numFilesRead;
	}

	/**
	 * Parses the XML content of a stream. Subroutine of importFile
	 * 
	 * @param is
	 *            InputStream for ready to read input stream
	 * @param filePath
	 *            original file path
	 * @param filename
	 *            filename - just for logging
	 * @param workingDirectory
	 *            root directory the file was found in
	 */
	private int parseXmlStream(InputStream is, String filePath, String filename, String workingDirectory, boolean readSchema) throws SAXException, IOException {

		// In the data pass the counter from the schema pass is counted down to show how many files
		// are left.
		this.log.info("Reading " + filename + "... (phase " + (readSchema ? "1" : "2") + " of 2" + (readSchema ? "" : ", " + this.totalNumFilesRead-- + " files still to read") + ")");

		// initial settings
		XMLReader reader = XMLReaderFactory.createXMLReader();
		reader.setFeature("http://xml.org/sax/features/validation", false);
		reader.setFeature("http://xml.org/sax/features/namespaces", true);
		reader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
		// do not resolve external entities
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		// get input stream
		InputSource is1 = new InputSource(is);

		this.readSchema = readSchema;

		reader.setContentHandler(this);

		// parse the XML
		reader.parse(is1);

		return 1;
	}

	public void startDocument() throws SAXException {
		currentXmlPathDuringParsing = "";
	}

	/**
	 * Called when the SAX event-reader encounters a new XML start tag.
	 * 
	 * @param uri
	 *            URI of the XML namespace
	 * @param localName
	 *            the local name (if in a namespace)
	 * @param name
	 *            the qualified name as in <xxx>
	 * @param atts
	 *            the set of attributes
	 */
	@Override
	public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
		try {
			// Text collected for the enclosing element is discarded when a child begins, so only
			// text directly before an element's end is kept.
			if (currentTagTableDuringParsing != null) currentTagTableDuringParsing.textValue.setLength(0);

			// Tables are keyed by the full path from the root, so the same tag name under
			// different parents gives separate tables.
			currentXmlPathDuringParsing += "/" + name;
			TagTable tagTable = tagTables.get(currentXmlPathDuringParsing);

			if (readSchema) {
				if (tagTable == null) {
					this.log.debug("Found element <" + name + ">");
					tagTable = new TagTable(this.tablePrefix, this.tablePrefix + name, this.map, this.dbType, currentXmlPathDuringParsing, currentTagTableDuringParsing, this.log);
					tagTable.makeTableNameUnique(tagTables);
					tagTables.put(currentXmlPathDuringParsing, tagTable);
				}
			}

			currentTagTableDuringParsing = tagTable;

			// All attributes become columns
			for (int i = 0; i < atts.getLength(); i++) {
				// In the data pass an unknown path leaves the table null and this throws; both
				// passes must read the same files.
				Attribute attribute = currentTagTableDuringParsing.getOrAddAttribute(atts.getQName(i));
				// Only the data pass sets values; the writer clears them after each row
				if (!readSchema) attribute.value = atts.getValue(i);
			}

			if (tagTable.parentTagTable != null) {
				// Does this tag occur more than once below the same parent element? If yes, it cannot be merged into the parent
				if (tagTable.lastParentKey == tagTable.parentTagTable.nextKeyValue) {
					tagTable.canBeMergedIntoParent = false;
				}
				// Remember which parent element this occurrence belongs to
				tagTable.lastParentKey = tagTable.parentTagTable.nextKeyValue;
			}
		} catch (Exception e) {
			this.log.error("An exception was raised while parsing the XML file.", e);
			e.printStackTrace();
			throw new SAXException(e);
		}
	}

	/**
	 * @param uri
	 *            URI of the XML namespace
	 * @param localName
	 *            the local name (if in a namespace)
	 * @param name
	 *            the qualified tag name
	 */
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		try {
			if (readSchema) {
				// Counting ends per table in the schema pass is what the merge check above
				// compares against.
				currentTagTableDuringParsing.textValue.setLength(0);
				currentTagTableDuringParsing.nextKeyValue++;
			}

			if (!readSchema) {
				if (currentTagTableDuringParsing.mappedIntoTable == null) {
					// Merged tables write nothing themselves; their values go out with the table
					// they were merged into.
					truncationWarnings += currentTagTableDuringParsing.writeAttributeValuesIntoDatabase(tagTables, currentXmlPathDuringParsing);
				}
			} 

			currentXmlPathDuringParsing = currentXmlPathDuringParsing.substring(0, currentXmlPathDuringParsing.lastIndexOf('/'));
			// The original parent is used, not the merged one, so navigation follows the real XML
			// nesting.
			currentTagTableDuringParsing = currentTagTableDuringParsing.originalParentTagTable;
		} catch (Exception e) {
			log.error("Exception on: </" + name + ">. Actual path = " + currentXmlPathDuringParsing, e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		String addTxt = new String(ch, start, length);
		currentTagTableDuringParsing.textValue.append(addTxt);
		// Stays true only while every text chunk of this tag was whitespace, across all
		// occurrences.
		currentTagTableDuringParsing.textValueAlwaysEmpty &= (addTxt.trim()).length() == 0;
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}

	/**
	 * Create all tables in the database. Child tables after their parent
	 */
	public void createTablesInDatabase() throws Exception {
        log.info("\n-----------------------------------\n");
		List<TagTable> missingTables = new ArrayList<TagTable>();
		for (TagTable t : tagTables.values()) {
			if (t.mappedIntoTable == null) missingTables.add(t);
		}

		// Creates one table per round whose parent is already created, so foreign keys always
		// refer to existing tables. A round that creates nothing means a cycle.
		while (missingTables.isEmpty() == false) {
			boolean anythingCreated = false;
			for (TagTable t : missingTables) {
                // does the table have a parent? if so is that also in the list to be created?
				if (t.parentTagTable != null && missingTables.contains(t.parentTagTable)) continue;

				log.info("\n" + t.getTableNameWithoutPrefix() + " --> " + t.tableName);
				t.createTableInDb(this.createPrimaryAndForeignKeysOnCreateTable, tagTables);
				missingTables.remove(t);
				anythingCreated = true;
				break;
			}
			if (anythingCreated == false) {
				throw new Exception("Cannot create all tables due to circular foreign keys");
			}
		}
	}

	/**
	 * Determine tablePrefix at layer table to connect layer table and XML POI tables
	 *
	 * @param layerTableName - tableName from layer table
	 * @return tablePrefix from layer table
	 */
	public static String getTableNamePrefixFromLayerTableName(String layerTableName) {
		String tablePrefix = layerTableName;
        // Example: "RDFPL_XMLPOI_ABC" becomes "XABC"; each prefix is stripped only if present,
        // then "X" is added.
        if (tablePrefix.startsWith("RDFPL_")) {
            tablePrefix = tablePrefix.substring(6);
        }
        if (tablePrefix.startsWith("XMLPOI_")) {
            tablePrefix = tablePrefix.substring(7);
        }
        tablePrefix = "X" + tablePrefix;

		return tablePrefix;
	}

	/**
	 * Construct all SQL statements necessary to retrieve all content from all XML tables, and return them.
	 * 
	 * @return one select statement per top level table
	 */
	public List<String> getQueriesToSelectAllContent() {
		List<String> selectStatements = new ArrayList<String>();

		// One query per top-level table, left-joining each unmerged descendant breadth-first on
		// the parent's primary key, with aliases t1, t2 and so on in join order.
		for (TagTable topLevelTable : tagTables.values()) {
			if (topLevelTable.parentTagTable != null) continue;

			int tableCount = 1;
			java.util.Map<String, String> tableAliases = new HashMap<String, String>();

			String select = "";
			String from = "";
			String orderby = "";

			List<TagTable> childrenToJoin = new ArrayList<TagTable>();
			childrenToJoin.add(topLevelTable);

			while (childrenToJoin.isEmpty() == false) {
				TagTable t = childrenToJoin.remove(0);

				String tableAlias = "t" + (tableCount++);
				tableAliases.put(t.tableName, tableAlias);

				// Add the table's attributes
				for (String att : t.listOfAttributes.split(",")) {
					select += (select.isEmpty() ? "select " : ", ") + tableAlias + "." + att;
				}

				// Do the join on the parent's primary key
				if (from.isEmpty()) {
					from += "\nfrom " + t.tableName + " " + tableAlias;
				} else {
					from += "\nleft outer join " + t.tableName + " " + tableAlias + " on (" + tableAlias + "." + t.parentTagTable.getPrimaryKeyAttributeName() + " = " + tableAliases.get(t.parentTagTable.tableName) + "."
							+ t.parentTagTable.getPrimaryKeyAttributeName() + ")";
				}

				// Order by primary key
				orderby += (orderby.isEmpty() ? "\norder by " : ", ") + tableAlias + "." + t.getPrimaryKeyAttributeName();

				// Add all children without mapped tables into stack - to get them joined as well
				for (TagTable child : tagTables.values()) {
					if (child.parentTagTable == t && child.mappedIntoTable == null) childrenToJoin.add(child);
				}
			}

			selectStatements.add(select + from + orderby);
		}

		return selectStatements;
	}

	public static void main(String[] args) {
		try {
			importXmlMain(args);
		} catch (Throwable e) {
			System.out.println("XML import failed: " + e.getMessage());
			e.printStackTrace();
			System.exit(-1);
		}
	}

	private static void importXmlMain(String[] args) throws Throwable {
		// parsing of command line parameters
		String jdbcUrl = null;
		String user = null;
		String pass = null;
		String xmlDirs = null;
		String tablePrefix = null;
		// Each option takes the next argument as its value; an option given last with no value
		// throws an index error.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-jdbcurl")) {
				jdbcUrl = args[++i];
			} else if (args[i].equals("-user")) {
				user = args[++i];
			} else if (args[i].equals("-pass")) {
				pass = args[++i];
			} else if (args[i].equals("-xmldirs")) {
				xmlDirs = args[++i];
			} else if (args[i].equals("-tableprefix")) {
				tablePrefix = args[++i];
			} else {
				System.out.println("\nInvalid argument " + args[i]);
				printUsage();
				System.exit(0);
			}
		}

		if (jdbcUrl == null || xmlDirs == null || tablePrefix == null) {
			printUsage();
			System.exit(0);
		}

		// setup logging
		Logger.getRootLogger().setLevel(Level.WARN);
		Logger.getRootLogger().setAdditivity(true);
		Logger.getLogger("com.velvorix").setLevel(Level.DEBUG);
		Logger.getLogger("com.nokia").setLevel(Level.DEBUG);
		PatternLayout logLayout = new PatternLayout("%d{yy-MM-dd HH:mm:ss}[%c{1}]%-5p: %m%n");
		ConsoleAppender consoleAppender = new ConsoleAppender(logLayout, "System.out");
		consoleAppender.setThreshold(Level.DEBUG);
		Logger.getLogger("com.velvorix").addAppender(consoleAppender);
		Logger.getLogger("com.nokia").addAppender(consoleAppender);
		File logFileName = new File("XML_Importer_" + System.currentTimeMillis() + ".log");
		FileAppender fileApp = new FileAppender(logLayout, logFileName.getAbsolutePath(), true);
		fileApp.setAppend(true);
		fileApp.setEncoding("UTF-8");
		Logger.getRootLogger().addAppender(fileApp);
		System.out.println("logging to file: " + logFileName.getAbsolutePath());
		Logger log = Logger.getLogger(ImportXml.class);

		// connect to DB
		Map map = new Map(jdbcUrl, user, pass, false, false);

		// parse XML, write into database
		String[] filesToExclude = new String[]{"DEFINITIONS", "ReleaseInformation.xml"};
		// Several root directories are given as one argument separated by semicolons.
		new ImportXml(map, xmlDirs.split(";"), log, filesToExclude, tablePrefix);
		log.info("XML imported");

		System.exit(0);
	}

	private static void printUsage() {
		System.out.println("\nUsage:\n" + "-jdbcurl <JDBC URL>             mandatory\n" + "-user    <database user name>   optional, default=empty\n" + "-pass    <database password>    optional, default=empty\n"
				+ "-xmldirs <XML root directories> mandatory, semicolon separated list\n" + "-tableprefix <table prefix>     mandatory\n" + "\n");
	}

}
