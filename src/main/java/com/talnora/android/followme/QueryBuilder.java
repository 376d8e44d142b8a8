/*
 * Assembles an SQL statement as text from clauses added one at a time, and also offers static
 * helpers for parameter lists and placeholders. Each clause kind has its own buffer with its own
 * separator. getQuery joins the non-empty buffers in SQL order and can be called again after more
 * clauses are added.
 */
package com.talnora.android.followme;

import android.database.DatabaseUtils;

import java.util.Collection;
import java.util.List;

public class QueryBuilder {
	StringBuilder query;
	StringBuilder from;
	StringBuilder joins;
	StringBuilder where;
	StringBuilder group;
	StringBuilder having;
	StringBuilder order;
	String select;
	Integer limit;
		
	/**
	 * Quotes and escapes each value, then joins them with commas; ["a", "b'c"] gives 'a','b''c',
	 * and an empty collection gives "".
	 */
	public static String paramsToString(Collection<String> params) {
		StringBuilder sb = new StringBuilder();
		for(String param: params) {
			if(sb.length() > 0) {
				sb.append(",");
			}
			sb.append(DatabaseUtils.sqlEscapeString(param));
		}
		return sb.toString();
	}
	
	/**
	 * A null array adds nothing.
	 */
	public static void addParams(List<String> paramList, String[] params) {
		if(params != null) {
			for(int i = 0; i < params.length; i++) {
				paramList.add(params[i]);
			}
		}
	}
	
	/**
	 * Adds the same value count times, for example one value per placeholder; a count of 0 or less
	 * adds nothing.
	 */
	public static void addParam(List<String> paramList, String param, int count) {
		for(int i = 0; i < count; i++) {
			paramList.add(param);
		}
	}
	
	
	public QueryBuilder () {
		from = new StringBuilder();
		joins = new StringBuilder();
		where = new StringBuilder();
		group = new StringBuilder();
		having = new StringBuilder();
		order = new StringBuilder();
	}
	
	public QueryBuilder (String select) {
		this.select = select;
		from = new StringBuilder();
		joins = new StringBuilder();
		where = new StringBuilder();
		group = new StringBuilder();
		having = new StringBuilder();
		order = new StringBuilder();
	}
	
	/**
	 * A count of 3 gives "?,?,?"; 0 or less gives an empty string.
	 */
	public static String createQueryPlaceholders(int count) {
		StringBuilder placeholders = new StringBuilder();
		for(int i = 0; i < count; i++) {
			if(placeholders.length() > 0) {
				placeholders.append(",");
			}
			placeholders.append("?");
		}
		return placeholders.toString();
	}

	
	public String toString() {
		return getQuery();
	}
	
	/**
	 * Expects the complete clause including the SELECT keyword, since getQuery adds no keyword of
	 * its own.
	 */
	public void setSelect(String selectClause) {
		select = selectClause;
	}
	
	/**
	 * Only the first call adds the SELECT keyword; later calls add comma-separated columns.
	 */
	public void addSelect(String selectClause) {
		if(select == null) {
			select = "SELECT " + selectClause;
		} else {
			select = select + "," + selectClause;			
		}
	}
	
	
	
	/**
	 * Mixing this with appendAnd adds no parentheses: append("a"), appendAnd("b"), append("c")
	 * gives "a AND b OR c".
	 */
	public void append(String clause) {
		if(where.length() > 0) {
			where.append(" OR ");
		}
		where.append(clause);
	}
	
	public void appendAnd(String clause) {
		if(where.length() > 0) {
			where.append(" AND ");
		}
		where.append(clause);
	}
	
	public void addFrom(String clause) {
		if(from.length() > 0) {
			from.append(", ");
		}
		from.append(clause);
	}
	
	public void addJoin(String clause) {
		if(joins.length() > 0) {
			joins.append(" ");
		}
		joins.append(clause);
	}
	
	public void addGroup(String clause) {
		if(group.length() > 0) {
			group.append(", ");
		}
		group.append(clause);
	}
	
	/**
	 * Having clauses are joined with AND.
	 */
	public void addHaving(String clause) {
		if(having.length() > 0) {
			having.append(" AND ");
		}
		having.append(clause);
	}
	
	public void addOrder(String clause) {
		if(order.length() > 0) {
			order.append(", ");
		}
		order.append(clause);
	}
	
	public void setLimit(Integer limit) {
		this.limit = limit;
	}
	
	/**
	 * A select clause must be set first, by constructor, setSelect or addSelect. Each part is
	 * followed by a space, and a null limit leaves LIMIT out.
	 */
	public String getQuery() {
		query = new StringBuilder(select);
		query.append(" ");
		if(from.length() > 0) {
			query.append("FROM ").append(from).append(" ");
		}
		if(joins.length() > 0) {
			query.append(joins).append(" ");
		}
		if(where.length() > 0) {
			query.append("WHERE ").append(where).append(" ");
		}
		if(group.length() > 0) {
			query.append("GROUP BY ").append(group).append(" ");
		}
		if(having.length() > 0) {
			query.append("HAVING ").append(having).append(" ");
		}
		if(order.length() > 0) {
			query.append("ORDER BY ").append(order).append(" ");
		}
		if(limit != null) {
			query.append("LIMIT ").append(Integer.toString(limit)).append(" ");
		}

		return query.toString();		
	}
	
}
