package com.google.api.services.youtubeAnalytics.v2.model;

/**
 * lists the content of a group.
 * <p>
 * This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the YouTube Analytics API.
 * </p>
 */
@SuppressWarnings("javadoc")
public final class ListGroupItemsResponse extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Errors errors;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String etag;

  /**
   * The list of items in the group.
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<GroupItem> items;

  /**
   * The kind property identifies the type of API response.
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String kind;

  /**
   * A map of problems with the API request.
   * @return value or {@code null} for none
   */
  public Errors getErrors() {
    // Null both when the response had no errors key and when the field was never set.
    return errors;
  }

  /**
   * A map of problems with the API request.
   * @param errors errors or {@code null} for none
   */
  public ListGroupItemsResponse setErrors(Errors errors) {
    // Each setter stores the reference it is given and returns this, so calls can be chained.
    this.errors = errors;
    return this;
  }

  /**
   * The value may be {@code null}.
   * @return value or {@code null} for none
   */
  public java.lang.String getEtag() {
    return etag;
  }

  /**
   * @param etag etag or {@code null} for none
   */
  public ListGroupItemsResponse setEtag(java.lang.String etag) {
    this.etag = etag;
    return this;
  }

  /**
   * The list of items in the group.
   * @return value or {@code null} for none
   */
  public java.util.List<GroupItem> getItems() {
    return items;
  }

  /**
   * The list of items in the group.
   * @param items items or {@code null} for none
   */
  public ListGroupItemsResponse setItems(java.util.List<GroupItem> items) {
    // The list is kept as passed, not copied, so later changes to it show up in this response.
    this.items = items;
    return this;
  }

  /**
   * The kind property identifies the type of API response.
   * @return value or {@code null} for none
   */
  public java.lang.String getKind() {
    return kind;
  }

  /**
   * The kind property identifies the type of API response.
   * @param kind kind or {@code null} for none
   */
  public ListGroupItemsResponse setKind(java.lang.String kind) {
    this.kind = kind;
    return this;
  }

  /**
   * Narrows GenericJson.set to this type so chained calls keep the concrete class. Names that
   * match no field are kept in the GenericJson key map.
   */
  @SuppressWarnings("unchecked")
  @Override
  public ListGroupItemsResponse set(String fieldName, Object value) {
    return (ListGroupItemsResponse) super.set(fieldName, value);
  }

  /**
   * The cast holds because GenericJson.clone returns an instance of the runtime class.
   */
  @SuppressWarnings("unchecked")
  @Override
  public ListGroupItemsResponse clone() {
    return (ListGroupItemsResponse) super.clone();
  }

  static {
    // keeps GroupItem referenced for the JSON data model
    com.google.api.client.util.Data.nullOf(GroupItem.class);
  }

}
