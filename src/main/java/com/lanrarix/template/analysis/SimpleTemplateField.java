package com.lanrarix.template.analysis;

/**
 * A field replaced by a value (or, for a set-variable field, by nothing). It spans the field
 * element or the plain-text field. The close and open paragraph/heading sequences let
 * population end the enclosing paragraph and open it again, for values of several paragraphs.
 */
public class SimpleTemplateField extends SimpleBookmarkedTemplateSection implements TemplateField {

    private String fieldName;
    private boolean formField;
    /**
     * Markup strings, null until set.
     */
    private String closeParaHeadingSequence;
    private String openParaHeadingSequence;
    private boolean firstFieldInTableRow;
    private SimpleTemplateTableCell containingCell;

    @Override
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * @param formField true for a field held in a form control's attribute
     */
    public void setFormField(boolean formField) {
        this.formField = formField;
    }

    public void setCloseParaHeadingSequence(String closeParaHeadingSequence) {
        this.closeParaHeadingSequence = closeParaHeadingSequence;
    }

    public void setOpenParaHeadingSequence(String openParaHeadingSequence) {
        this.openParaHeadingSequence = openParaHeadingSequence;
    }

    public void setFirstFieldInTableRow(boolean firstFieldInTableRow) {
        this.firstFieldInTableRow = firstFieldInTableRow;
    }

    /**
     * The cell itself is held, not a copy, so it is shared with the section tree.
     */
    public void setContainingCell(SimpleTemplateTableCell containingCell) {
        this.containingCell = containingCell;
    }

    /**
     * @return the section named by the field's "section" qualifier, or null
     */
    public String getSectionNameOverride() {
        // A missing parsed field and missing qualifiers both give null, as does a field without a
        // section qualifier.
        ParsedField parsedField = getParsedFieldDetails();
        if (parsedField == null || parsedField.getQualifiers() == null) {
            return null;
        }
        return parsedField.getQualifiers().getSectionOverride();
    }

    public boolean isFormField() {
        return formField;
    }
}
