/*
 * Holds one downloaded promotion: its window as date strings, a time-zone mode, an SKU, and
 * default and per-language title and text. isValid rejects entries whose dates or time zone do not
 * parse, or whose hash does not match an MD5 of the core fields. The localised getters fill %start
 * and %end with the parsed dates.
 */
package com.mobile.bizo.promotion;

import android.content.Context;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.LocaleHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PromotionData {
  private String startTime;
  private String endTime;
  private Timezone timezone;
  private String sku;
  private String title;
  private Map<String, String> titleTranslations;
  private String text;
  private Map<String, String> textTranslations;
  private String hash;

  public PromotionData(String startTime, String endTime, String timezone, String sku, String title,
      Map<String, String> titleTranslations, String text, Map<String, String> textTranslations, String hash) {
    this.startTime = startTime;
    this.endTime = endTime;
    // An unknown or missing time-zone value becomes null, which later makes isValid return false.
    this.timezone = Timezone.fromString(timezone);
    this.sku = sku;

    this.title = title;
    this.titleTranslations = titleTranslations;
    this.text = text;
    this.textTranslations = textTranslations;
    
    this.hash = hash;
  }
  
  private static String DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
  
  /**
   * A new formatter is built on each call. UTC mode parses in GMT; LOCAL leaves the device default
   * zone, so the same string can map to a different instant on another device.
   */
  protected SimpleDateFormat createDateFormat() {
    SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_PATTERN);
    if(timezone == Timezone.UTC) {
      formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    return formatter;
  }
  
  public Date getEndDate() {
    try {
      return createDateFormat().parse(endTime);
    } catch (ParseException e) {
      return null;
    }
  }
  
  public String getEndString() {
    return endTime;
  }

  public String getHash() {
    return hash;
  }
  
  
  public String getSku() {
    return sku;
  }
  
  public Date getStartDate() {
    try {
      return createDateFormat().parse(startTime);
    } catch (ParseException e) {
      return null;
    }
  }
  
  public String getStartString() {
    return startTime;
  }
  
  public boolean isActive() {
    Date now = new Date();
    // Uses the device clock, not TrueTime. A null start or end date from a failed parse is passed
    // straight to after/before.
    return now.after(getStartDate()) && now.before(getEndDate());
  }
  
  public boolean isValid() {
    if(getStartDate() == null || getEndDate() == null || timezone == null || getSku() == null) {
      return false;
    } else {
      // Only start, end, the lowercase timezone field and the SKU are covered by the hash. Title
      // and text can change without affecting validity.
      String hashData = startTime + "890asdjk" + endTime + "xaks09d" + timezone.name + "zxvcrpk9" + sku;
      String hash = HashHelper.calculateMD5(hashData);
      
      return hash.equals(this.hash);
    }
  }

  private enum Timezone {
    UTC("utc"), LOCAL("local");
    
    private String name;
    
    Timezone(String name) {
      this.name = name;
    }
    
    /**
     * Matches the enum constant name ignoring case, so "utc", "UTC" and "Local" all resolve.
     */
    static Timezone fromString(String name) {
      if(name == null) {
        return null;
      }
      
      for(Timezone val : values()) {
        if(val.name().equalsIgnoreCase(name)) {
          return val;
        }
      }
      
      return null;
    }
  }
  
  public String getTitle(Context context) {
    return localize(titleTranslations, title);
  }
  
  public String getText(Context context) {
    return localize(textTranslations, text);
  }
  
  private String localize(Map<String, String> translations, String defaultValue) {
    String language = LocaleHelper.getCurrentLanguage();
    
    String result = translations.get(language);
    if(result == null) {
      // The empty-string key holds the untranslated "title" or "text" entry, as produced by
      // filterByPrefix.
      result = translations.get("");
    }
    if(result == null) {
      result = defaultValue;
    }
    
    // replaceAll treats the pattern and replacement as regular-expression strings. Dates are shown
    // in the device locale's short date and time style.
    if(result != null) {
      DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
      result = result.replaceAll("%start", formatter.format(getStartDate())).replaceAll("%end", formatter.format(getEndDate()));
    }
    
    return result;
  }
}
