/*
 * Wraps one JDBC PreparedStatement whose SQL text a subclass builds in createQuery, which the
 * constructor calls once with the table name, column-to-type map, connection and operator. Callers
 * then bind parameters, mostly through setObject, which picks a typed setter from the value's
 * runtime class, and run the statement with update. The private typed setters are reached only
 * through that dispatch, while the public ones pass stream, reader, calendar and explicit-type
 * variants straight to the statement. Every setter, update, getQuery and close work on the same
 * preparedStatement field, so close belongs last.
 */
package com.jalvetec.sql;

import com.jalvetec.util.ID;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * An abstract query builder for dealing with different types of query that require different treatment
 *
 * 
 */
public abstract class WsAbstractQueryBuilder {
    
    /**
     * Set once by the constructor; it stays null if preparing the SQL throws, and getQuery then
     * returns null.
     */
    protected PreparedStatement preparedStatement = null;
    
    /** A enum indicating the operators used in the statement */
    public enum Operators {
        /**
         * Joining words for conditions in a generated query; a subclass receives one as the type
         * argument of createQuery.
         */
        OR, AND;// add comparison operators too!!!

        /**
         * Pads the constant name with one space on each side, so AND renders as " AND " and can be
         * concatenated straight between two conditions.
         */
        public String toString() {
            return new StringBuilder(" ").append(this.name()).append(" ")
                    .toString();
        };
    }

    /**
     * Assigned before createQuery runs, so a subclass's createQuery can read it while building the
     * SQL; the four-argument constructor leaves it false.
     */
    protected boolean replace = false;
    
    /**
     * Returns the SQL text to prepare. It runs inside this superclass constructor, before any
     * subclass field initializers, so it must rely only on its arguments and the replace flag.
     */
    protected abstract String createQuery(String table,
            Map<String, Class<?>> columns, Connection con, Operators type);

    public WsAbstractQueryBuilder(String table, Map<String, Class<?>> columns,
            Connection con, Operators type) {
        this(table, columns, con, type, false);
    }

    /**
     * Builds and prepares the statement at once; an SQLException from prepareStatement is printed,
     * not thrown, so it never escapes the constructor and shows later only as a null statement.
     */
    public WsAbstractQueryBuilder(String table, Map<String, Class<?>> columns, Connection con, Operators type, boolean replace) {
        this.replace = replace;
        try {
            preparedStatement = con.prepareStatement(createQuery(table, columns, con, type));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds x by its runtime class, testing the branches top to bottom so the first match wins;
     * for example an Integer 5 goes to setInt, a java.util.Date becomes a Timestamp of the same
     * milliseconds, and a class not listed is bound as its toString() text.
     */
    public void setObject(int parameterIndex, Object x) throws SQLException  {
    	if (x == null) {
    		/* When we have a null object we can use any method to set the 
    		 * passed null, so we call setObject to pass on null.
    		 */
    		preparedStatement.setObject(parameterIndex, null);
    		return;
    	}
    	
        Class<?> c = x.getClass();
        if(Array.class.isAssignableFrom(c)) {
            setArray(parameterIndex, (Array)x);
        } else if(BigDecimal.class.isAssignableFrom(c)) {
            setBigDecimal(parameterIndex, (BigDecimal)x);
        } else if(Blob.class.isAssignableFrom(c)) {
            setBlob(parameterIndex, (Blob)x);
        } else if(Boolean.class.isAssignableFrom(c)) {
            setBoolean(parameterIndex, (Boolean)x);
        } else if(Byte.class.isAssignableFrom(c)) {
            setByte(parameterIndex, (Byte)x);
        } else if(byte[].class.isAssignableFrom(c)) {
            setBytes(parameterIndex, (byte[])x);
        } else if(Clob.class.isAssignableFrom(c)) {
            setClob(parameterIndex, (Clob)x);
        } else if(Date.class.isAssignableFrom(c) && !Timestamp.class.isAssignableFrom(c)) {
            setTimestamp(parameterIndex, new Timestamp(((Date)x).getTime()));
        } else if(Double.class.isAssignableFrom(c)) {
            setDouble(parameterIndex, (Double)x);
        } else if(Float.class.isAssignableFrom(c)) {
            setFloat(parameterIndex, (Float)x);
        } else if(Integer.class.isAssignableFrom(c)) {
        	// Integer.MIN_VALUE acts as a marker for no value: the recursive call with null binds
        	// SQL NULL instead of -2147483648.
        	if((Integer)x == Integer.MIN_VALUE)
				setObject(parameterIndex, null);
        	else
        		setInt(parameterIndex, (Integer)x);
        } else if(Long.class.isAssignableFrom(c)) {
			// Same marker rule for Long: Long.MIN_VALUE is bound as SQL NULL, any other long as
			// its value.
			if((Long)x == Long.MIN_VALUE)
				setObject(parameterIndex, null);
			else
				setLong(parameterIndex, (Long)x);
        } else if(Ref.class.isAssignableFrom(c)) {
            setRef(parameterIndex, (Ref)x);
        } else if(Short.class.isAssignableFrom(c)) {
            setShort(parameterIndex, (Short)x);
        } else if(String.class.isAssignableFrom(c)) {
            setString(parameterIndex, (String)x);
        } else if(Time.class.isAssignableFrom(c)) {
            setTime(parameterIndex, (Time)x);
        } else if(Timestamp.class.isAssignableFrom(c)) {
            setTimestamp(parameterIndex, (Timestamp)x);
		} else if (URL.class.isAssignableFrom(c)) {
			setURL(parameterIndex, (URL) x);
		} else if (Enum.class.isAssignableFrom(c)) {
			setString(parameterIndex, ((Enum<?>) x).name());
		} else if (StringBuilder.class.isAssignableFrom(c) || StringBuffer.class.isAssignableFrom(c)) {
			setString(parameterIndex, x.toString());
		} else if (WsStorageObject.class.isAssignableFrom(c)) {
			setString(parameterIndex, ((WsStorageObject)x).getKey()); /* Use the unique key if this extends WsStorageObject */
		} else if (ID.class.isAssignableFrom(c)) {
			setString(parameterIndex, x.toString()); /* Use the string representation of an ID */
		} else {
			setString(parameterIndex, x.toString()); /* Default to use the object's toString() value */
		}
    }
    
    /**
     * The private setters, this one included, are called only from setObject's dispatch, which has
     * already returned on null.
     */
    private void setArray(int parameterIndex, Array x) throws SQLException {
		preparedStatement.setArray(parameterIndex, x);

    }

    /**
     * Public stream and reader setters pass straight to the statement, without the null or
     * MIN_VALUE handling of setObject.
     */
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		preparedStatement.setAsciiStream(parameterIndex, x);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		preparedStatement.setAsciiStream(parameterIndex, x, length);

    }

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		preparedStatement.setAsciiStream(parameterIndex, x, length);

    }

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		preparedStatement.setBinaryStream(parameterIndex, x);

    }

	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		preparedStatement.setBinaryStream(parameterIndex, x, length);

    }

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		preparedStatement.setBinaryStream(parameterIndex, x, length);

    }

	private void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		preparedStatement.setBigDecimal(parameterIndex, x);

    }

    private void setBlob(int parameterIndex, Blob x) throws SQLException {
		preparedStatement.setBlob(parameterIndex, x);

    }

	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		preparedStatement.setBlob(parameterIndex, inputStream);

    }

	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		preparedStatement.setBlob(parameterIndex, inputStream, length);

    }

	/**
	 * Takes a primitive, so the Boolean from setObject is unboxed here; null never arrives because
	 * setObject returns early on it.
	 */
	private void setBoolean(int parameterIndex, boolean x) throws SQLException {
		preparedStatement.setBoolean(parameterIndex, x);

    }

    private void setByte(int parameterIndex, byte x) throws SQLException {
		preparedStatement.setByte(parameterIndex, x);

    }

    private void setBytes(int parameterIndex, byte[] x) throws SQLException {
		preparedStatement.setBytes(parameterIndex, x);

    }

	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		preparedStatement.setCharacterStream(parameterIndex, reader);

    }

	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		preparedStatement.setCharacterStream(parameterIndex, reader, length);

    }

	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		preparedStatement.setCharacterStream(parameterIndex, reader, length);

    }

	private void setClob(int parameterIndex, Clob x) throws SQLException {
		preparedStatement.setClob(parameterIndex, x);

    }

	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		preparedStatement.setClob(parameterIndex, reader);
	}

	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		preparedStatement.setClob(parameterIndex, reader, length);

    }

	/**
	 * Binds a date-only value; setObject never calls this, since it turns each java.util.Date
	 * other than Timestamp into a Timestamp.
	 */
	public void setDate(int parameterIndex, java.sql.Date x) throws SQLException {
		preparedStatement.setDate(parameterIndex, x);

    }

	public void setDate(int parameterIndex, java.sql.Date x, Calendar cal) throws SQLException {
		preparedStatement.setDate(parameterIndex, x, cal);
	}

	private void setDouble(int parameterIndex, double x) throws SQLException {
		preparedStatement.setDouble(parameterIndex, x);

    }

	private void setFloat(int parameterIndex, float x) throws SQLException {
		preparedStatement.setFloat(parameterIndex, x);

    }

	private void setInt(int parameterIndex, int x) throws SQLException {
		preparedStatement.setInt(parameterIndex, x);

    }

	private void setLong(int parameterIndex, long x) throws SQLException {
		preparedStatement.setLong(parameterIndex, x);

    }

	public void setNCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		preparedStatement.setNCharacterStream(parameterIndex, reader);

    }

	public void setNCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		preparedStatement.setNCharacterStream(parameterIndex, reader, length);

    }

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		preparedStatement.setNClob(parameterIndex, value);

    }

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		preparedStatement.setNClob(parameterIndex, reader);

    }

	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		preparedStatement.setNClob(parameterIndex, reader, length);

    }

	public void setNString(int parameterIndex, String value) throws SQLException {
		preparedStatement.setNString(parameterIndex, value);
	}

	/**
	 * Binds SQL NULL with an explicit java.sql.Types code, unlike the untyped null that setObject
	 * passes on.
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		preparedStatement.setNull(parameterIndex, sqlType);

    }

	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		preparedStatement.setNull(parameterIndex, sqlType, typeName);

    }

	/**
	 * Passes x and the target type to the driver directly, skipping the class dispatch, so an
	 * Integer.MIN_VALUE here is bound as that number, not as NULL.
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		preparedStatement.setObject(parameterIndex, x, targetSqlType);

    }

	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		preparedStatement.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}

	private void setRef(int parameterIndex, Ref x) throws SQLException {
		preparedStatement.setRef(parameterIndex, x);

    }

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		preparedStatement.setRowId(parameterIndex, x);
	}

	private void setShort(int parameterIndex, short x) throws SQLException {
		preparedStatement.setShort(parameterIndex, x);

    }

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		preparedStatement.setSQLXML(parameterIndex, xmlObject);
	}

	private void setString(int parameterIndex, String x) throws SQLException {
		preparedStatement.setString(parameterIndex, x);

    }

	private void setTime(int parameterIndex, Time x) throws SQLException {
		preparedStatement.setTime(parameterIndex, x);

    }

	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		preparedStatement.setTime(parameterIndex, x, cal);
	}

	private void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		preparedStatement.setTimestamp(parameterIndex, x);

    }

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		preparedStatement.setTimestamp(parameterIndex, x, cal);

    }

	@Deprecated
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		preparedStatement.setUnicodeStream(parameterIndex, x, length);

    }

	private void setURL(int parameterIndex, URL x) throws SQLException {
		preparedStatement.setURL(parameterIndex, x);

    }

	/**
	 * Runs the statement with whatever parameters have been bound and discards the update count;
	 * bound values stay in force afterwards, so a repeat call needs only the changed ones rebound.
	 */
	public void update() throws SQLException {
		preparedStatement.executeUpdate();

    }

	/**
	 * Returns the statement's toString(), whose content depends on the JDBC driver, or null when
	 * preparation failed.
	 */
	public String getQuery() {
		return preparedStatement!=null?preparedStatement.toString():null;
		
	}
	
	/**
	 * Releases the statement, after which no setter or update may be called; a failing close is
	 * printed, not thrown.
	 */
	public void close() {
		try {
			preparedStatement.close();
		} catch (SQLException e) {
			e.printStackTrace();		}
	}
}
