package dbutils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * ColumnTypeChanger can change the column type if it is not possible
 * with a simple alter table statement.
 */
public class ColumnTypeChanger {
	/**
	 * When true, changeColumnType stops after the foreign keys have been read, written to the
	 * backup file and dropped, so no table data is touched; the constraints stay dropped.
	 */
	boolean TEST = false; //test mode ?
	
	/**
	 * change the column type of a table
	 * 
	 * Steps:
	 * 
	 * copy the rows to temporary table (create new one)
	 * delete the rows of the table
	 * alter the column to the new type
	 * copy the rows back
	 * 
	 */
	public void changeColumnType(Connection con, String schema, String tableName, String columnName, String columnType) throws SQLException {
		// Column metadata comes from user_tab_cols, so only tables owned by the connected user are
		// found; the schema argument is used only for the foreign key lookup.
		List colInfos = getColumnInfos(con, tableName);
		boolean foundColumn = false;
		StringBuffer buf;
		
		buf = new StringBuffer(1000);
				
		buf.append("create table t_backup (");

		Iterator iter = colInfos.iterator();
		while(iter.hasNext()) {
			ColumnInfo ci = (ColumnInfo) iter.next();
			
			// The match ignores case because user_tab_cols returns the column names in upper case.
			if(columnName.equalsIgnoreCase(ci.name)) {
				foundColumn = true;
			}
			
			buf.append(ci.name).append(" ").append(ci.dataType);
			// Float takes its precision alone; every other type except varchar2 and char is written
			// bare.
			if(ci.dataType.equalsIgnoreCase("float")) {
				buf.append('(').append(ci.precision).append(")");
			} else if(ci.dataType.equalsIgnoreCase("varchar2") || ci.dataType.equalsIgnoreCase("char")) {
				// Example: a varchar2 column with data_length 40 becomes "varchar2(40)" in the
				// backup table.
				buf.append('(').append(ci.dataLength).append(')');
			}
			if(iter.hasNext()) {
				buf.append(", ");
			}
		}
		buf.append(")");
		
		// The check runs after the whole statement is built, so an unknown column returns before
		// any foreign key is read or dropped.
		if(!foundColumn) {
			System.err.println("The column "+columnName+" is not found in "+tableName);
			return;
		}
		
    	System.out.println(buf.toString());
   	 	String createTableSQL = buf.toString();
   	 	
   	 	//create the insert statement for copying the content
    	buf = new StringBuffer(1000);
    	buf.append("insert into t_backup select ");
    	iter = colInfos.iterator();
		while(iter.hasNext()) {
			ColumnInfo ci = (ColumnInfo) iter.next();
			buf.append(ci.name);
			if(iter.hasNext()) {
				buf.append(", ");
			}
		}
		buf.append(" from ").append(tableName);
    	System.out.println(buf.toString());
		
    	
    	//read the foreign keys
    	Map fkMap = getForeignKeys(con, schema.toUpperCase(), tableName.toUpperCase());
    	//backup the foreign keys
    	writeForeignKeys(fkMap, System.getProperty("user.home")+File.separator+tableName+"fk.sql");
    	//drop foreign keys
    	for(Iterator iter2=fkMap.values().iterator();iter2.hasNext();) {
    		ForeignKey fk = (ForeignKey) iter2.next();
    		String sql = fk.toDropForeignKey();
    		executeSQL(con, sql);
    	}
    	
		if(TEST) {
			return;
		}
		
		// DDL statements such as create, alter and drop may commit on their own, so the rollback
		// below might not undo every step. The backup table is dropped only after the comparison
		// succeeds, so a failure leaves the data in t_backup.
		boolean autoc = con.getAutoCommit();
		con.setAutoCommit(false);
		try {
    		//create the backup table
    		executeSQL(con, createTableSQL);	    	
	    	
    		//copy the data to the backup table
	    	executeSQL(con, buf.toString());
	    	
	    	//drop the rows 
	    	executeSQL(con, "delete from "+tableName);
	    			    	
	    	//alter the column to the new type
	    	executeSQL(con, "alter table "+tableName+" modify ( "+columnName+" "+columnType+")");
	    	
	    	//now copy the data back
	    	copyRows(con, tableName, colInfos);
	    	
	    	//compare backup with the new table
	    	if(!areAllRowsSame(con, tableName)) {
	    		throw new SQLException("Table data differ from the backup data! The t_backup is not dropped!");
	    	}
	    	    	
	    	//re-create the foreign keys
	    	for(Iterator iter2=fkMap.values().iterator();iter2.hasNext();) {
	    		ForeignKey fk = (ForeignKey) iter2.next();
	    		executeSQL(con, fk.toForeignKey());
	    	}
	    	
	    	//remove backup table
	    	executeSQL(con, "drop table t_backup");
	    	   	
	    	con.commit();
		} catch(SQLException x) {
			// The first exception is passed on unchanged after the rollback; the previous auto
			// commit mode is restored in every case.
			con.rollback();
			throw x;
		} finally {
			con.setAutoCommit(autoc);
		}
	}
	
	/**
	 * The file holds the add constraint statements first, then a blank line, then the matching
	 * drop statements. Any error is only printed, so the caller goes on to drop the keys even if
	 * nothing was written.
	 */
	void writeForeignKeys(Map fkMap, String filename) {
		BufferedWriter out=null;
		try {
			//keep an existing file under a unique name
			String newFilename = GenUtils.getUniqueFile(filename);
			// An existing file is renamed to the unique name from GenUtils.getUniqueFile before
			// being overwritten, so an earlier backup is kept.
			File f = new File(filename);
			f.renameTo(new File(newFilename));
			
			out = new BufferedWriter(new FileWriter(filename));
			for(Iterator iter=fkMap.values().iterator();iter.hasNext();) {
				ForeignKey fk = (ForeignKey) iter.next();
				String sql = fk.toForeignKey();
				out.write(sql);
				out.newLine();
			}
			out.newLine();
			
			for(Iterator iter=fkMap.values().iterator();iter.hasNext();) {
				ForeignKey fk = (ForeignKey) iter.next();
				String sql = fk.toDropForeignKey();
				out.write(sql);
				out.newLine();
			}
			
		} catch(Exception x) {
			x.printStackTrace();
		} finally {
			if(out != null) {
				try {
					out.close();
				} catch(Exception x) {}
			}
		}
	}
		
	/**
	 * Rows are compared by position, so both tables must return them in the same order; the query
	 * has no order by. Values are compared as strings, so a null matches the text "null", and a
	 * number matches its converted form only if both print the same way.
	 */
	protected boolean areAllRowsSame(Connection con, String tableName) throws SQLException {
		List backupRows = getAllRows(con, "t_backup");
		List rows = getAllRows(con, tableName);
		
		//number of rows must be equal
		if(backupRows.size() != rows.size()) {
			return false;
		}
		//check all row's contents
		Iterator it = rows.iterator();
		for(Iterator iter=backupRows.iterator();iter.hasNext();) {
			Object[] backupRow = (Object[]) iter.next();
			Object[] row = (Object[]) it.next();
			for(int i=0;i < backupRow.length;i++) {
				if(!String.valueOf(backupRow[i]).equals(String.valueOf(row[i]))) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * All rows are held in memory as Object arrays, one element per result column.
	 */
	protected List getAllRows(Connection con, String tableName) throws SQLException {
		List rows = new LinkedList();
		
    	Statement st=null;
    	try {
    		st = con.createStatement();
    		StringBuffer buf = new StringBuffer(128);
    		buf.append("select * from ").append(tableName);
    		ResultSet rs = st.executeQuery(buf.toString());
    		ResultSetMetaData rsmd = rs.getMetaData();
    		while(rs.next()) {
    			Object[] row = new Object[rsmd.getColumnCount()];
    			for(int i=0;i < rsmd.getColumnCount();i++) {
    				row[i] = rs.getObject(i+1);
    			}
    			rows.add(row);
    		}    		
    	} finally {
			if(st != null) {
				try {
					st.close();
				} catch(Exception x) {}
			}
    	}
    	
    	return rows;
	}
	
	/**
	 * copy the rows from t_backup table to the target table.
	 * @param con
	 * @param tableName the table name (target table)
	 * @param colInfos table columns informations
	 * @throws SQLException
	 */
	public void copyRows(Connection con, String tableName, List colInfos) throws SQLException {
		StringBuffer buf = new StringBuffer(1000);
		
		//build the select from backup table
		buf.append("select ");
		Iterator iter = colInfos.iterator();
		while(iter.hasNext()) {
			ColumnInfo ci = (ColumnInfo) iter.next();
			buf.append(ci.name);
			if(iter.hasNext()) {
				buf.append(", ");
			}
		}
		buf.append(" from t_backup");
		String query = buf.toString();
		
		//create the insert statement
    	buf = new StringBuffer(1000);
    	buf.append("insert into ").append(tableName).append(" (");
    	iter = colInfos.iterator();
		while(iter.hasNext()) {
			ColumnInfo ci = (ColumnInfo) iter.next();
			buf.append(ci.name);
			if(iter.hasNext()) {
				buf.append(", ");
			}
		}
		buf.append(") values(");
    	iter = colInfos.iterator();
		while(iter.hasNext()) {
			iter.next();
			buf.append('?');
			if(iter.hasNext()) {
				buf.append(", ");
			}
		}
		buf.append(")");
    	String insertSql = buf.toString();  
		
		System.out.println("query="+query);
		System.out.println("insertSql ="+insertSql);	

		//get all rows from backup table
		List rows=new LinkedList();
    	Statement st=null;
    	ResultSet rs = null;
    	try {
    		st = con.createStatement();
    		rs = st.executeQuery(query);
    		
    		while(rs.next()) {
    			// The array size comes from colInfos rather than the result set, so the select
    			// built above must list exactly these columns in this order.
    			Object[] row = new Object[colInfos.size()];
    			for(int i=0;i < row.length;i++) {
    				row[i] = rs.getObject(i+1);
    			}
    			rows.add(row);
    		}
    	} finally {
			if(st != null) {
				try {
					st.close();
				} catch(Exception x) {}
			}
    	}
    	
    	//insert all the rows back to the new table
    	PreparedStatement pst=null;
    	try {
	    	pst = con.prepareStatement(insertSql);    	    	

	    	for(Iterator iter2=rows.iterator();iter2.hasNext();) {
	    		Object[] row = (Object[]) iter2.next();
	    		pst.clearParameters();
	    		// Null values are bound as VARCHAR nulls whatever the real column type is.
	    		for(int i=0;i < row.length;i++) {
	    			if(row[i] != null) {
	    				pst.setObject(i+1, row[i]);
	    			} else {
	    				pst.setNull(i+1, Types.VARCHAR);
	    			}
	    		}
	    		// Rows are inserted one at a time, and all rows are read fully before the first
	    		// insert.
	    		pst.execute();
	    	}
    	} finally {
    		if(pst != null) {
    			try {
    				pst.close();
    			} catch(Exception x) {}
    		}
    	}
	}
	
	public void executeSQL(Connection con, String sql) throws SQLException {
    	Statement st=null;
    	try {
    		st = con.createStatement();
    		st.execute(sql);
    	} finally {
			if(st != null) {
				try {
					st.close();
				} catch(Exception x) {}
			}
    	}
		
	}
	
	/**
	 * 	ResultSet  1. PKTABLE_CAT String => primary key table catalog (may be null)
	               2. PKTABLE_SCHEM String => primary key table schema (may be null)
	               3. PKTABLE_NAME String => primary key table name
	               4. PKCOLUMN_NAME String => primary key column name
	               5. FKTABLE_CAT String => foreign key table catalog (may be null) being 
	               	exported (may be null)
	               6. FKTABLE_SCHEM String => foreign key table schema (may be null) being 
	               	exported (may be null)
	               7. FKTABLE_NAME String => foreign key table name being exported
	               8. FKCOLUMN_NAME String => foreign key column name being exported
	               9. KEY_SEQ short => sequence number within foreign key
	              10. UPDATE_RULE short => What happens to foreign key when primary is updated:
	               	importedNoAction - do not allow update of primary key if it has been 
	               		imported
			   		importedKeyCascade - change imported key to agree with primary key update
			   		importedKeySetNull - change imported key to NULL if its primary key has 
			   			been updated
			   		importedKeySetDefault - change imported key to default values if its 
			   			primary key has been updated
			   		importedKeyRestrict - same as importedKeyNoAction (for ODBC 2.x 
			   			compatibility)
	              11. DELETE_RULE short => What happens to the foreign key when primary is deleted.
	               	importedKeyNoAction - do not allow delete of primary key if it has been 
	               		imported
			   		importedKeyCascade - delete rows that import a deleted key
			   		importedKeySetNull - change imported key to NULL if its primary key has been 
			   			deleted
			   		importedKeyRestrict - same as importedKeyNoAction (for ODBC 2.x compatibility)
			   		importedKeySetDefault - change imported key to default if its primary key has 
			   			been deleted
	              12. FK_NAME String => foreign key name (may be null)
	              13. PK_NAME String => primary key name (may be null)
	              14. DEFERRABILITY short => can the evaluation of foreign key constraints be 
	              		deferred until commit
	                		importedKeyInitiallyDeferred - see SQL92 for definition
	                		importedKeyInitiallyImmediate - see SQL92 for definition
	                		importedKeyNotDeferrable - see SQL92 for definition

	 * @throws SQLException
	 */
	public Map getForeignKeys(Connection con, String schema, String tableName) throws SQLException {
		DatabaseMetaData md = con.getMetaData();
		// Exported keys are the foreign keys in other tables that point at this table; imported
		// keys, read below, are this table's own foreign keys.
		ResultSet rs = md.getExportedKeys(null, schema, tableName);
		Map fkMap = new LinkedHashMap();
		
		while(rs.next()) {
			String pkColumn = rs.getObject(4).toString();
			String pkTable = rs.getObject(3).toString();
			String fkTable = rs.getObject(7).toString();
			String fkColumn = rs.getObject(8).toString();
			int deleteRule = rs.getShort(11);
			String pkName = rs.getString(13);
			String fkName = rs.getString(12);
			int keySeq = rs.getShort(9);
			
			// Keys are grouped by pkTable+fkTable+fkName, so a key found as both exported and
			// imported (a table referencing itself) is held once.
			ForeignKey fk = (ForeignKey) fkMap.get(pkTable+fkTable+fkName);
			if(fk==null) {
				// Each key can hold at most 10 columns; a KEY_SEQ above 10 makes addFkColumn throw
				// ArrayIndexOutOfBoundsException.
				fk = new ForeignKey(fkName, pkName, pkTable, fkTable, 10, deleteRule);
				fkMap.put(pkTable+fkTable+fkName, fk);
			}
			// KEY_SEQ starts at 1, so it is shifted down to a zero-based array slot.
			fk.addFkColumn(fkColumn, keySeq-1);
			fk.addPkColumn(pkColumn, keySeq-1);
			
		}
		rs.close();
		
		System.out.println("imported keys");
		rs = md.getImportedKeys(null, schema, tableName);
		while(rs.next()) {
			String pkColumn = rs.getObject(4).toString();
			String pkTable = rs.getObject(3).toString();
			String fkTable = rs.getObject(7).toString();
			String fkColumn = rs.getObject(8).toString();
			int deleteRule = rs.getShort(11);
			String pkName = rs.getString(13);
			String fkName = rs.getString(12);
			int keySeq = rs.getShort(9);
			
			ForeignKey fk = (ForeignKey) fkMap.get(pkTable+fkTable+fkName);
			if(fk==null) {
				fk = new ForeignKey(fkName, pkName, pkTable, fkTable, 10, deleteRule);
				fkMap.put(pkTable+fkTable+fkName, fk);
			}
			fk.addFkColumn(fkColumn, keySeq-1);
			fk.addPkColumn(pkColumn, keySeq-1);			

		}
		rs.close();
		
		for (Iterator iter= fkMap.values().iterator();iter.hasNext();) {
			ForeignKey fk = (ForeignKey)iter.next();
			System.out.println(fk.toForeignKey());
		}
		
		return fkMap;
	}
	
	public List getColumnInfos(Connection con, String tableName) throws SQLException {
    	String sql="select  column_name, data_type, data_length, nullable," +
    			"data_precision, data_scale from user_tab_cols where table_name=?";
		List colInfos = new LinkedList();
    	PreparedStatement st=null;
    	ResultSet rs=null;

    	try {
    		st = con.prepareStatement(sql);
    		st.setString(1, tableName.toUpperCase());
    		rs = st.executeQuery();
    		while(rs.next()) {
    			ColumnInfo ci = new ColumnInfo();
    			ci.name = rs.getString(1);
    			ci.dataType = rs.getString(2);
    			ci.dataLength = rs.getInt(3);
    			// Any value other than "y" (ignoring case) counts as not nullable; a null value
    			// here throws NullPointerException.
    			ci.nullable = rs.getString(4).equalsIgnoreCase("y");
    			// getInt returns 0 for a null data_precision or data_scale.
    			ci.precision = rs.getInt(5);
    			ci.scale = rs.getInt(6);
    			colInfos.add(ci);
    		}
    		
    	} finally {
    		if(rs != null) {
    			try {
    				rs.close();
    			} catch(Exception x) {}
    		}    		
			if(st != null) {
				try {
					st.close();
				} catch(Exception x) {}
			}

    	}

    	return colInfos;
	}
	
	class ColumnInfo {
		String name;
		String dataType;
		int dataLength;
		boolean nullable;
		int precision;
		int scale;
	}
	
	/**
	 * Foreign key helper class
	 */
	class ForeignKey {
		String name;
		String pkName;
		String pkTable;
		String fkTable;
		String[] pkColumns;
		String[] fkColumns;
		int deleteRule;
		String updateRule;
		int colCount=0;
		
		public ForeignKey(String fkName, String pkName, String pkTable, String fkTable, int maxCols, int deleteRule) {
			this.name = fkName;
			this.pkName = pkName;
			this.pkTable = pkTable;
			this.fkTable = fkTable;
			pkColumns = new String[maxCols];
			fkColumns = new String[maxCols];
			this.deleteRule = deleteRule;
		}
		
		public void addPkColumn(String colName, int idx) {
			pkColumns[idx] = colName;
		}
		public void addFkColumn(String colName, int idx) {
			fkColumns[idx] = colName;
		}

		/**
		 * The column count is the number of filled slots before the first empty one. Example:
		 * slots 0 and 1 filled and slot 2 null give 2.
		 */
		public int getColumnCount() {
			for (int i = 0; i < fkColumns.length; i++) {
				if(fkColumns[i]==null) {
					return i;
				}
			}
			return fkColumns.length;
		}

		public String toForeignKey() {
			colCount = getColumnCount();
			StringBuffer buf = new StringBuffer(256);
			// Example output: "alter table ORDERS add constraint FK_O foreign key (CUST_ID)
			// references CUSTOMERS(ID)".
			buf.append("alter table ").append(fkTable).append(" add constraint ").append(name);
			buf.append(" foreign key (");
			for (int i = 0; i < colCount; i++) {
				buf.append(fkColumns[i]);
				if(i+1 < colCount) {
					buf.append(',');
				}
			}
			buf.append(") references ").append(pkTable).append('(');
			for (int i = 0; i < colCount; i++) {
				buf.append(pkColumns[i]);
				if(i+1 < colCount) {
					buf.append(',');
				}
			}
			buf.append(")");
			if(deleteRule == DatabaseMetaData.importedKeyCascade) {
				buf.append(" on delete cascade");
			} else if(deleteRule == DatabaseMetaData.importedKeySetNull) {
				buf.append(" on delete set null");
			}
			return buf.toString();
		}

		public String toDropForeignKey() {
			StringBuffer buf = new StringBuffer(256);
			buf.append("alter table ").append(fkTable).append(" drop constraint ").append(name);
			return buf.toString();
		}

	}
	
	/**
	 * The tables are read from numbered properties table1.name, table1.column, table1.columntype,
	 * then table2 and so on. The loop stops at the first number where any of the three properties
	 * is missing, so later numbers are skipped.
	 */
	public void changeColumnTypes(Connection con, String schema, Properties props) throws SQLException {
		String propPrefix = "table";
		boolean finished = false;
		int idx = 1;
		while(!finished) {
			String tableNamePropName = propPrefix + idx + ".name";
			String tableName = props.getProperty(tableNamePropName);
			if(tableName == null) {
				break;
			}
			
			String columnNamePropName = propPrefix + idx + ".column";
			String columnName = props.getProperty(columnNamePropName);
			if(columnName == null) {
				break;
			}
			
			String columnTypePropName = propPrefix + idx + ".columntype";
			String colType = props.getProperty(columnTypePropName);
			if(colType == null) {
				break;
			}
			
			System.out.println("changing column "+columnName+" for table "+tableName+"...");
			// Each table is committed separately; an exception stops the loop and leaves any later
			// tables unchanged.
			changeColumnType(con, schema.toUpperCase(), tableName, columnName, colType);
			idx++;
		}
	}
	
	/*
	 * main method
	 */
	public static void main(String[] args) {
		Connection con = null;
		
		try {
			Properties props = GenUtils.loadProperties("dbutils.properties"); 
		    String dbURL = props.getProperty("dburl"); 
		    String user = props.getProperty("user");
		    String pwd = props.getProperty("pwd");
			
			Class.forName("oracle.jdbc.driver.OracleDriver");
		    con = DriverManager.getConnection(dbURL,user,pwd);
		    
	    	ColumnTypeChanger ct = new ColumnTypeChanger();
	    	// The login user name is used as the schema, matching the user_tab_cols lookup of the
	    	// user's own tables.
	    	ct.changeColumnTypes(con, user, props);
		    
		} catch(Exception x) {
			x.printStackTrace();
		} finally {
            if ( con != null) try { con.close(); } catch(Exception x) {}
		}
		
	}
	
}
