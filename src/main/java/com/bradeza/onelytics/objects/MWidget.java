/*
 * Holds one widget's values in memory as a plain mutable record: two ints, `_id` and `_widgetId`,
 * a design number, and strings for profile, email, text, refresh value and metric. Values come in
 * through a constructor or the setters and go out through the matching getters. Nothing is checked
 * or converted, and any value is kept as given, including null strings.
 */
package com.bradeza.onelytics.objects;

// Widget class
public class MWidget {

	/**
	 * These fields have package access, so other classes in com.bradeza.onelytics.objects can read
	 * or change them directly, without going through the setters.
	 */
	int _id;
    int _widgetId;
    String _profileId;
    String _email;
    /**
     * `_widgetDesign` is an int, so when never set it reads 0, while unset String fields read
     * null.
     */
    int _widgetDesign;
    String _widgetText;
    /**
     * `_widgetRefreshed` is kept as a String, and the class does no parsing or formatting of it.
     */
    String _widgetRefreshed;
    String _widgetMetric;
	
	// Empty constructor
	public MWidget(){
		
	}
	// constructor
	public MWidget(int _widgetId, String _profileId, String _email, int _widgetDesign, String _widgetText, String _widgetRefreshed, String _widgetMetric){
		// `_id` is not assigned here, so it keeps Java's default of 0 until `setId` is called.
		this._widgetId = _widgetId;
        this._profileId = _profileId;
        this._email = _email;
        this._widgetDesign = _widgetDesign;
        this._widgetText = _widgetText;
        this._widgetRefreshed = _widgetRefreshed;
        this._widgetMetric = _widgetMetric;
	}
	
	// constructor
	public MWidget(int id, int _widgetId, String _profileId, String _email, int _widgetDesign, String _widgetText, String _widgetRefreshed, String _widgetMetric){
		// Same as the constructor above, but it also fills `_id`, so every field is set in one
		// call.
		this._id = id;
		this._widgetId = _widgetId;
        this._profileId = _profileId;
        this._email = _email;
        this._widgetDesign = _widgetDesign;
        this._widgetText = _widgetText;
        this._widgetRefreshed = _widgetRefreshed;
        this._widgetMetric = _widgetMetric;
	}
	
	public int getId(){
		return this._id;
	}
	
	/**
	 * Overwrites `_id` without any check, so zero, negative or repeated values are all stored as
	 * given.
	 */
	public void setId(int id){
		this._id = id;
	}
	
	public int getWidgetId(){
		return _widgetId;
	}
	
	public void setWidgetId(int widgetId){
		this._widgetId = widgetId;
	}
	
	public String getProfileId(){
		return _profileId;
	}
	
	public void setProfileId(String profileId){
		this._profileId = profileId;
	}

	public String getEmail(){
		return _email;
	}
	
	public void setEmail(String email){
		this._email = email;
	}
	
	public int getWidgetDesign(){
		return _widgetDesign;
	}
	
	public void setWidgetDesign(int widgetDesign){
		this._widgetDesign = widgetDesign;
	}
	
	public String getWidgetText(){
		return _widgetText;
	}
	
	public void setWidgetText(String widgetText){
		this._widgetText = widgetText;
	}
	
	public String getWidgetRefreshed(){
		return _widgetRefreshed;
	}
	
	public void setWidgetRefreshed(String widgetRefreshed){
		this._widgetRefreshed = widgetRefreshed;
	}
	
	public String getWidgetMetric(){
		return _widgetMetric;
	}
	
	public void setWidgetMetric(String widgetMetric){
		this._widgetMetric = widgetMetric;
	}
}
