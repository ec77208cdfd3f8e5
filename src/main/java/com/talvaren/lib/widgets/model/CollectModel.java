/*
 * Mutable field description with getter and setter pairs; required, shown and enabled start true,
 * and the int fields at 0 mean unset to the views.
 */
package com.talvaren.lib.widgets.model;

/**
 * Describes one collect field: element id, title, shown value, option list and input rules.
 */
public class CollectModel
{
    public static final int TYPE_RADIO = 1;
    public static final int TYPE_PICKER = 2;

    private String id;
    /**
     * Read by getTitle and written by setName.
     */
    private String name;
    private String value;
    /**
     * One string of options that PickerCollectView splits with ElementField.SEPARATOR.
     */
    private String listValue;
    private String originalValue;
    private String prompt;
    /**
     * This class has no setter for it, so it stays null here.
     */
    private String pattern;
    private int keyboardType;
    private int maxLength;
    private boolean required = true;
    /**
     * Written by setVisible.
     */
    private boolean shown = true;
    /**
     * Written by setEditable; the views use it for enabling the input and showing the clear
     * button.
     */
    private boolean enabled = true;

    public String getId() { return id; }
    public void setId(String s) { id = s; }
    public String getTitle() { return name; }
    public void setName(String s) { name = s; }
    public String getValue() { return value; }
    public void setValue(String s) { value = s; }
    public String getListValue() { return listValue; }
    public void setListValue(String s) { listValue = s; }
    public String getOriginalValue() { return originalValue; }
    public void setOriginalValue(String s) { originalValue = s; }
    public String getPrompt() { return prompt; }
    public void setPrompt(String s) { prompt = s; }
    public String getPattern() { return pattern; }
    public int getKeyboardType() { return keyboardType; }
    public void setKeyboardType(int i) { keyboardType = i; }
    public int getMaxLength() { return maxLength; }
    public void setMaxLength(int i) { maxLength = i; }
    public boolean isRequired() { return required; }
    public void setRequired(boolean b) { required = b; }
    public boolean isShown() { return shown; }
    public void setVisible(boolean b) { shown = b; }
    public boolean isEnabled() { return enabled; }
    public void setEditable(boolean b) { enabled = b; }
}
