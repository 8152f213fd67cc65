package com.ibm.esa.ui.util;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.faces.convert.DateTimeConverter;

/**
 * Short-style date converter. Unparseable input becomes the getParseErrorDate value instead of a
 * ConverterException.
 */
public class ConvertShortDate extends DateTimeConverter implements Converter, IDateConversionFailure
{
	public ConvertShortDate()
	{
		super();
		setType("date");
		setDateStyle("short");
	}
    
    /*
     * This getAsObject() always attempts to converts the input into a Date object using the object's formatter
     * and returns the generated object, unless an error occurs during conversion. 
     */
    public Object getAsObject(FacesContext context, UIComponent component,
            String newValue) throws ConverterException {
        
    	// Null or empty input is left to DateTimeConverter.
    	if ((newValue == null) || (newValue.length() <= 0)) {
            return super.getAsObject(context, component, newValue);
        }
    			
        //need to do this check first, because the DateTimeFormat check won't throw an exception
    	//on an invalid date like 99/99/9999 (it will just skip what it doesn't think is numbers)

    	Pattern pattern = Pattern.compile("[0-9/\\-\\s\\.]+");
    	Matcher matcher = pattern.matcher(newValue.trim());
		// Removing every run of digits, slashes, dashes, dots and whitespace leaves only
		// disallowed characters. For example, "12/3l/2020" leaves "l".
		String errors = matcher.replaceAll("");
		
		//if there were any extra characters like alpha etc, then it will fail
    	if (errors.length()>0){
        	return getParseErrorDate();
    	}
    	
		// Parsing uses the current view's locale, not the style or locale set on this converter.
		DateFormat dt = DateFormat.getDateInstance(DateFormat.SHORT,FacesContext.getCurrentInstance().getViewRoot().getLocale());
		// Non-lenient, so 13/40/2020 fails instead of rolling over into a later date.
		dt.setLenient(false);
		
		//if parse fails, or leaves a tail like "/99" in "12/31/20/99" unread, the parse error date is returned
		try{
			ParsePosition position = new ParsePosition(0);
			Date date = dt.parse(newValue, position);
			if (date == null || newValue.substring(position.getIndex()).trim().length() > 0)
				return getParseErrorDate();
			return date;
		}
		catch(Exception e){
			return getParseErrorDate();
		}
    }
    
    public String getAsString(FacesContext context, UIComponent component,
            Object value) throws ConverterException {
    	return super.getAsString(context, component, value);
    }

    public Date getParseErrorDate(){
    	return parseErrorDate;
    }
}
