/*
 * Interface for the search state kept in the HTTP session: query text, result page, sort field and
 * sort direction.
 */
package com.garlemex.servlets.search.beans;

public interface ISearchBean {

  public void setQuery(String newValue);
  public String getQuery();

  /**
   * SearchBean counts pages from zero, so page 0 is the first page.
   */
  public void setPage(int newValue);
  public int getPage();

  public void setSortBy(String newValue);
  public String getSortBy();

  public void setSortAscending(boolean newValue);
  public boolean getSortAscending();
  
}
