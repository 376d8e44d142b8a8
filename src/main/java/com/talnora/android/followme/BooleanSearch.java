package com.talnora.android.followme;

import android.content.Context;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parse a boolean-style search string and return a prepared query.
 * Supports AND, OR, and NOT.
 *
 */
public class BooleanSearch {
	/**
	 * Marker written in place of the column name in templates built by parseExpression.
	 */
	public static final String COLUMN_NAME = "%%COLUMN_NAME%%";
	
	String searchString;
	Expression syntaxTree;
	String[] queryParams;	
	String queryTemplate;
	
	List<String> searchTerms;
	List<String> operands;
	List<String> optionalExclude;
	List<String> optionalInclude;
	List<String> requiredExclude;
	List<String> requiredInclude;
	
	String localizedBooleanStringAnd;
	String localizedBooleanStringOr;
	String localizedBooleanStringNot;
	String localizedBooleanStringAmpersand;
	String localizedBooleanStringPipe;
	String localizedBooleanStringExclamation;
	
	public BooleanSearch(Context context)
	{
		this.localizedBooleanStringAnd = SyncEngine.localizeString(context, "BooleanSearchAnd", "AND");
		this.localizedBooleanStringOr = SyncEngine.localizeString(context, "BooleanSearchOr", "OR");
		this.localizedBooleanStringNot = SyncEngine.localizeString(context, "BooleanSearchNot", "NOT");
		this.localizedBooleanStringAmpersand = SyncEngine.localizeString(context, "BooleanSearch&", "&");
		this.localizedBooleanStringPipe = SyncEngine.localizeString(context, "BooleanSearch|", "|");
		this.localizedBooleanStringExclamation = SyncEngine.localizeString (context, "BooleanSearch!", "!");
	}
	
	/**
	 * Set the search string and parse it into a query template.
	 * @param searchString
	 */
	public void setSearchString(String searchString)
	{
		this.searchString = searchString;
		parseSearchString();		
	}
	
	/**
	 * Get the generated query based on the current search string. Currently
	 * supports simple boolean syntax which is converted to a query in which
	 * each search term is replaced by the supplied column expression.
	 *
	 * @param columnExpression The expression used for each term; [[@]] is replaced with the escaped term.
	 * @return The query built from the template.
	 */
	public String getQuery(String columnExpression)
	{
		String queryTemplate = this.queryTemplate;
		Matcher placeholder = Pattern.compile("\\[\\[(\\d+)\\]\\]").matcher(queryTemplate);
		StringBuffer result = new StringBuffer();
		
		while (placeholder.find())
		{
			int currentParam = Integer.parseInt(placeholder.group(1));
			if (currentParam >= searchTerms.size())
				continue;

			// Escaping doubles any single quote inside the term; the outer quotes are then
			// removed.
			String current = DatabaseUtils.sqlEscapeString(searchTerms.get(currentParam));

			// DatabaseUtils.sqlEscapeString adds quotes around the search term.
			// They are removed since the term is placed inside the column
			// expression rather than used as a value on its own.
			if (current.startsWith("'") && current.endsWith("'"))
				current = current.substring(1, (current.length() - 1));

			// Next, replace the column place holder string with the search term.
			current = columnExpression.replace("[[@]]", current);

			// Finally, replace the query placeholder with the value.
			placeholder.appendReplacement(result, Matcher.quoteReplacement(current));
		}
		placeholder.appendTail(result);
		
		return result.toString();
	}
	
	public String[] getQueryParams()
	{
		return this.queryParams;
	}
	
	public List<String> getSearchTerms() {
		return searchTerms;
	}
	
	/**
	 * Scores a searchable string using included and excluded terms.
	 * @param searchableString The string to be searched and scored.
	 * @param baseScore The total possible score that the matches are compared to.
	 * 		This should be a positive number, even if it is a negative score.
	 * @return The average score over the scored terms.
	 */
	public double score(String searchableString, int baseScore) {
		// Null or empty text scores 0 and does not count as a match.
		if (searchableString == null || searchableString.length() == 0) {
			return 0;
		}
		
		// Normalize the incoming search string
		searchableString = searchableString.toLowerCase().trim();
		
		int searchableLength = searchableString.length();
		double absoluteScore = 0.0;

		// Use a set proportion of the points for matching various string components
		double startMatchScore = baseScore / 2.0;
		double containsMatchScore = baseScore / 4.0;
		
		int numTerms = 0;
		for (String term : searchTerms) {
			if (term == null || term.length() <= 0)
				continue;
			++numTerms;
			
			term = term.toLowerCase().trim();
			
			// Terms are compared lowercased and trimmed, matching the lowercased lists filled by
			// the parser.
			if (searchableString.contains(term)) {
				if (searchableString.startsWith(term)) {
					
					// the term matches at the beginning of the searchable string
					if (requiredExclude.contains(term))
						return 0; // any occurrence of the term disqualifies
					
					if (requiredInclude.contains(term) || optionalInclude.contains(term)) {
						// the term is included
						if (term.length() != searchableLength) {
							
							// Half the points plus a share based on how much of the string the term covers
							absoluteScore += startMatchScore;  
							absoluteScore += startMatchScore * (term.length() / (double)searchableLength);
							
						} else {
							
							// if the term matches the searchable string exactly, we get full score
							absoluteScore += baseScore;
						}
					}
					
				} else {
					
					// the term occurs somewhere in the searchable string
					if (requiredExclude.contains(term)) {
						
						// any occurrence of the term disqualifies
						return 0;
						
					} else if (requiredInclude.contains(term) || optionalInclude.contains(term)) {
						
						// the term is included
						absoluteScore += containsMatchScore;
						absoluteScore += containsMatchScore * (term.length() / (double)searchableLength);
					}
				}
			} else {
				
				// A missing required term returns 0 at once, even if earlier terms already scored.
				if (requiredInclude.contains(term)) {
					// the term must be present
					return 0;
				} else if (requiredExclude.contains(term) || optionalExclude.contains(term)) {
					
					// the term is missing, as it should be
					absoluteScore += baseScore;
				}
			}
		}
		
		// if none of the search terms were valid for scoring then don't try to limit
		if (numTerms == 0) {
			return 0;
		} else {
			// Only non-empty terms are counted, so the result is the average per scored term and
			// at most baseScore.
			return absoluteScore / numTerms; // average over the scored terms
		}
	}
	
	/**
	 * Parse the supplied string
	 */
	protected void parseSearchString()
	{
		searchTerms = new ArrayList<String>();

		operands = new ArrayList<String>();		
		
		optionalExclude = new ArrayList<String>();
		optionalInclude = new ArrayList<String>();
		requiredExclude = new ArrayList<String>();
		requiredInclude = new ArrayList<String>();
		
		// Process the search string
		convertToQuery();
	}
	
	/**
	 * Builds queryTemplate with one [[n]] placeholder per term, n being the term's index in
	 * searchTerms; getQuery fills them in later.
	 */
	protected void convertToQuery() {
		searchTerms = new ArrayList<String>();
		
		if (searchString == null) {
			queryParams = new String[0];
			syntaxTree = null;
			return;
		}

		// Look for quoted phrases of search terms separated by AND/OR
		Pattern pattern = Pattern.compile("(\".+?\"|\\S*)\\s*");
		Matcher matcher = pattern.matcher(searchString);
		
		List<Expression> tokens = new ArrayList<Expression>();
		Expression nextToken;
		while ((nextToken = getNextToken(matcher)) != null) {
			tokens.add(nextToken);
		}
		
		StringBuilder queryTemplate = new StringBuilder();

		// Loop through and build up a list of the included terms and the
		// final template for the query's WHERE clause.
		int lastToken = tokens.size() - 1;
		boolean notExpression = false;
		boolean andExpression = false;
		Expression lastExpression = null;
		for (int t = 0; t < tokens.size(); ++t) {
			Expression expression = tokens.get(t);
			
			if (queryTemplate.length() > 0) {
				queryTemplate.append(" ");
			}
			
			// Look at the next token
			Expression future = null;
			if (t < lastToken) {
				future = tokens.get(t+1);
			}
			
			// Stop at an operator with nothing after it, or at two
			// conjunctions in a row.
			if (expression.type > Expression.TERM && (future == null || (expression.type > Expression.NOT && future.type > Expression.NOT))) {
				break;
			}
			
			if (expression.type == Expression.TERM) {
				// This is a search term
				
				if (lastExpression == null) {
					// A first term followed by AND or NOT is treated as required, the same as
					// terms that follow an AND.
					if ((future != null) && !(future.type == Expression.TERM || future.type == Expression.OR)) {
						// The first term is followed by an AND or NOT,
						// so it is required.
						andExpression = true;
					}
				}
				
				// Adjacent terms with no operator between them are joined with OR, and the term is
				// then optional.
				if (lastExpression != null && lastExpression.type == Expression.TERM) {
					// If last expression is also a term, we need to connect with an OR
					queryTemplate.append("OR ");
					andExpression = false;
				}
				
				if (notExpression == false) {
					if (andExpression) {
						requiredInclude.add(expression.value.toLowerCase());
					} else {
						optionalInclude.add(expression.value.toLowerCase());
					}
				} else {
					if (andExpression) {
						requiredExclude.add(expression.value.toLowerCase());
					} else {
						optionalExclude.add(expression.value.toLowerCase());
					}
				}
				
				searchTerms.add(expression.value);
				queryTemplate.append("[[" + Integer.toString(searchTerms.size() - 1) + "]]");
				
				// Reset state variables
				notExpression = false;
				andExpression = false;
			} else if (expression.type == Expression.AND) {
				queryTemplate.append("AND");
				andExpression = true;
			} else if (expression.type == Expression.NOT) {
				// A NOT after a term or after another NOT gets an implicit AND, so "a NOT b"
				// becomes "a AND NOT b".
				if (lastExpression != null && lastExpression.type < Expression.AND) {
					// A NOT after a term or another NOT is joined to it with an AND.
					queryTemplate.append("AND ");
					andExpression = true;
				}
				
				queryTemplate.append("NOT");
				notExpression = true;
			} else {
				// OR
				queryTemplate.append("OR");
				andExpression = false;
			}
			
			lastExpression = expression;
		}
		
		this.queryTemplate = queryTemplate.toString();
	}
	
	/**
	 * Build a syntax tree based on the search string (simple boolean syntax).
	 */
	protected void generateSyntaxTree()
	{
		searchTerms = new ArrayList<String>();
		
		if (searchString == null) {
			queryParams = new String[0];
			syntaxTree = null;
			return;
		}

		// Look for quoted phrases of search terms separated by AND/OR
		Pattern pattern = Pattern.compile("(\".+?\"|\\S*)\\s*");
		Matcher matcher = pattern.matcher(searchString);

		// Build a query out of the given arguments
		List<String> parameters = new ArrayList<String>();

		// We need the expression stack to keep track of conjunctions
		Stack<Expression> expressionStack = new Stack<Expression>();
		Stack<Expression> operandStack = new Stack<Expression>();
		Expression priorExpression = null;
		Expression nextExpression;
		
		while ((nextExpression = getNextToken(matcher)) != null)
		{
			// AND and OR go on the operator stack; terms go on the operand stack; NOT goes on the
			// operator stack like a unary operator.
			if (nextExpression.type > Expression.NOT) {
				// This is a conjunction between two expressions.
				expressionStack.add(nextExpression);
			} else {
				if (priorExpression != null && priorExpression.type < Expression.NOT) {
					
					// A term followed by a NOT or another term gets an
					// implicit conjunction.
					if (nextExpression.type == Expression.NOT) {
						Expression implicitAND = new Expression();
						implicitAND.type = Expression.AND;
						expressionStack.push(implicitAND);
					} else {
						// Adjacent terms are ORed.
						Expression implicitOR = new Expression();
						implicitOR.type = Expression.OR;
						expressionStack.push(implicitOR);
					}
				}
				
				// Once we have a term and have added a conjunction if one was necessary,
				// add the expression to the stack
				if (nextExpression.type == Expression.NOT) {
					expressionStack.push(nextExpression);
				} else {

					// Search terms are matched as %term%
					searchTerms.add(nextExpression.value);
					parameters.add("%" + nextExpression.value + "%");
					operandStack.push(nextExpression);
				}
			}

			priorExpression = nextExpression;
		}

		// Parameters wrap each term in % wildcards, one per LIKE ? in the template, in term order.
		queryParams = parameters.toArray(new String[parameters.size()]);
		
		// Construct the syntax tree from the available stacks
		while (expressionStack.size() > 0)
		{
			// Operators are popped in reverse order and each takes the most recently pushed
			// operands, so the tree groups from the right.
			Expression currentOpExpression = expressionStack.pop();
			
			if (operandStack.size() < 1)
			{
				// This is an error but we might as well not crash.
				break;
			}
			else if (currentOpExpression.type > Expression.NOT)
			{
				if (!operandStack.empty()) {
					currentOpExpression.right = operandStack.pop();
				}
				
				if (!operandStack.empty()) {
					currentOpExpression.left = operandStack.pop();
				}
				
				operandStack.push(currentOpExpression);
			}
			else if (currentOpExpression.type == Expression.NOT)
			{
				if (!operandStack.empty()) {
					currentOpExpression.right = operandStack.pop();
				}
				// left will be null when parsing the tree
				operandStack.push(currentOpExpression);
			}
		}
		
		if (!operandStack.empty())
		{
			syntaxTree = operandStack.pop();
		}
		else
		{
			syntaxTree = null;
		}
	}
	
	protected void generateQueryTemplate() {
		StringBuilder builder = new StringBuilder();
		
		if (syntaxTree != null)
		{
			parseExpression(syntaxTree, builder, false, null);
		}
		
		queryTemplate = builder.toString();
	}
	
	protected Expression getNextToken(Matcher matcher)
	{
		Expression result = null;
		// Matches that are empty after quote removal and trimming are skipped; null means the
		// input has no more tokens.
		if (matcher.find()) {
			String term = matcher.group(1).replace("\"", "").trim();
			
			while (term.length() < 1 && matcher.find()) {
				term = matcher.group(1).replace("\"", "").trim();
			}
			
			if (term.length() > 0) {

				// Keywords are compared uppercased, so "and" and "AND" both become operators. A
				// quoted "AND" also becomes an operator, because the quotes are removed first.
				String uterm = term.toUpperCase();
				
				result = new Expression();

				// A term was found.
				if (localizedBooleanStringOr.equals(uterm) || localizedBooleanStringPipe.equals(uterm))
				{
					result.type = Expression.OR;
				}
				else if (localizedBooleanStringAnd.equals(uterm) || localizedBooleanStringAmpersand.equals(uterm))
				{
					result.type = Expression.AND;
				}
				else if (localizedBooleanStringNot.equals(uterm) || localizedBooleanStringExclamation.equals(uterm))
				{
					result.type = Expression.NOT;
				}
				else
				{
					result.type = Expression.TERM;
					result.value = term;
				}
			}
		}
		return result;
	}
	
	/**
	 * Recursive parser for expressions tree
	 * @param expression
	 * @param builder The query string
	 */
	protected void parseExpression(Expression expression, StringBuilder builder, boolean not, Integer upperType) {
		if (expression.type > Expression.TERM)
		{
			if (expression.left != null)
			{
				// The opening parenthesis goes at the start of the whole builder, not at the
				// current position.
				builder.insert(0, "(");
				parseExpression(expression.left, builder, not, expression.type);
				builder.append(")");
			}
			
			// Insert the operand
			boolean newNot = false;
			if (expression.type == Expression.OR)
			{
				if (expression.left != null && expression.right != null) {
					builder.append(" OR ");
				}
			}
			else if (expression.type == Expression.AND)
			{
				if (expression.left != null && expression.right != null) {
					builder.append(" AND ");
				}
			}
			else if (expression.type == Expression.NOT)
			{
				// The next expression must be NOT'd
				if (expression.right != null) {
					newNot = true;
				}
			}
			
			if (expression.right != null)
			{
				// Under a NOT, the parent's type is passed on, so the negated term is classed as
				// required or optional by the operator above the NOT.
				Integer newUpperType = (newNot) ? upperType : expression.type;
				parseExpression(expression.right, builder, newNot, newUpperType);
			}
		}
		else if (expression.value != null)
		{
			// Inject the value
			builder.append(BooleanSearch.COLUMN_NAME);
			
			if (not) {
				builder.append(" NOT ");
			}
			
			builder.append(" LIKE ? ");
			
			// Keep track of whether the component is optional or not
			if (!not) {
				
				// A term with no operator above it, or under AND, is required; under OR it is
				// optional.
				if (upperType == null || upperType == Expression.AND) {
					requiredInclude.add(expression.value.toLowerCase());
				} else if (upperType == Expression.OR) {
					optionalInclude.add(expression.value.toLowerCase());
				}
			} else {
				
				if (upperType == null || upperType == Expression.AND) {
					requiredExclude.add(expression.value.toLowerCase());
				} else if (upperType == Expression.OR) {
					optionalExclude.add(expression.value.toLowerCase());
				}
			}
		}
	}
	
	/**
	 * The type order TERM < NOT < AND < OR is relied on by the > and < comparisons in the parser.
	 */
	private class Expression {
		public static final int TERM = 0;
		public static final int NOT = 1;
		public static final int AND = 2;
		public static final int OR = 3;
		
		public String value;
		public int type;
		
		Expression left;
		Expression right;
	}
}
