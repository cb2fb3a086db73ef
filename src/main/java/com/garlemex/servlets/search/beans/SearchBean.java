package com.garlemex.servlets.search.beans;

import java.io.Serializable;

/**
 * Starts on page 0 with ascending sort; the other fields start null.
 */
public class SearchBean implements Serializable, ISearchBean 
{
  private String query;
  private String sortBy;
  private Integer resultsPerPage;
  private boolean sortAscending = true;
  private String keywords; // field to hold keywords in

  // page for paging through results, page 0 is the first.
  private int page = 0;

  public SearchBean() {}

  //getters/setter for JavaBean
  public void setQuery(String newValue) {
    query = newValue;
  }

  public String getQuery() {
    return query;
  }

  /** Page number is 0 based.
   *  I.e. 0 is the first page, 1 is the second, etc.
   */

  public void setPage(int newValue) {
    page = newValue;
  }
  public int getPage() {
    return page;
  }

  public void setSortBy(String newValue) {
    sortBy = newValue;
  }

  public String getSortBy() {
    return sortBy;
  }

  public void setResultsPerPage(int newValue) {
    resultsPerPage = newValue;
  }

  /**
   * Precondition: setResultsPerPage must have been called first, because unboxing an unset value
   * throws NullPointerException.
   */
  public int getResultsPerPage() {
    return resultsPerPage.intValue();
  }

  public void setSortAscending(boolean newValue) {
    sortAscending = newValue;
  }

  public boolean getSortAscending() {
    return sortAscending;
  }

  public void setKeywords(String newValue) {
    keywords = newValue;
  }

  public String getKeywords() {
    return keywords;
  }

}
