/*
 * Shows every NataLanguage as a spinner row, optionally headed by a placeholder row meaning no
 * language is chosen, and maps between rows and NataLanguage values. The constructor builds the
 * row list and hands it to the private adapter. The public select and remove methods delegate to
 * that adapter, which edits the same list and calls notifyDataSetChanged so the spinner redraws.
 * getSelectedLanguage turns the current row back into a NataLanguage, giving null for the
 * placeholder; rows and languages are matched by comparing the row id with
 * NataLanguage.getValue().
 */
package com.dordarel.nata.common;

import android.content.Context;
import android.util.AttributeSet;

import com.google.common.collect.Lists;

import java.util.List;

public class NataLanguageSpinner extends NataSpinner
{
    /**
     * Instance field initializers run only after the NataSpinner constructor has returned, so
     * getNotSelectedText() is called on a constructed superclass. The id must equal
     * NOT_SELECTED_ID for isNotSelected() to recognise this row.
     */
    private final NataLanguageSpinnerItem NOT_SELECTED_ITEM = new NataLanguageSpinnerItem(getNotSelectedText(), "NOT_SELECTED_LANGUAGE_1234");

    /**
     * toString returns only the name, so anything that renders rows through toString shows the
     * display name, while the id is kept for matching languages.
     */
    private class NataLanguageSpinnerItem
    {
        private static final String NOT_SELECTED_ID = "NOT_SELECTED_LANGUAGE_1234";

        private String name;
        private String id;

        private NataLanguageSpinnerItem(String name, String id)
        {
            this.name = name;
            this.id = id;
        }

        private boolean isNotSelected()
        {
            return id.equals(NOT_SELECTED_ID);
        }

        private String getId()
        {
            return id;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    private class NataLanguageSpinnerAdapter extends NataSpinnerAdapter<NataLanguageSpinnerItem>
    {
        private NataLanguageSpinner languageSpinner;
        private List<NataLanguageSpinnerItem> languageList;

        private NataLanguageSpinnerAdapter(NataLanguageSpinner languageSpinner, List<NataLanguageSpinnerItem> languageList)
        {
            super(languageSpinner, languageList);

            this.languageSpinner = languageSpinner;
            this.languageList = languageList;
        }

        /**
         * A position of -1 is treated as not found: the selection is left as is and false
         * returned, as for the placeholder when it was never added.
         */
        private boolean selectItem(NataLanguageSpinnerItem forSelection)
        {
            int index = getPosition(forSelection);

            if (index > -1)
            {
                languageSpinner.setSelection(index);

                return true;
            }
            else
            {
                return false;
            }
        }

        private boolean selectNotSelected()
        {
            return selectItem(NOT_SELECTED_ITEM);
        }

        /**
         * Linear search by id; gives false when no row carries the language's value, for example
         * after removeLanguage dropped it.
         */
        private boolean selectLanguage(NataLanguage forSelection)
        {
            for (NataLanguageSpinnerItem current : languageList)
            {
                if (current.getId().equals(forSelection.getValue()))
                {
                    return selectItem(current);
                }
            }

            return false;
        }

        /**
         * Keeps the placeholder, matched by reference, and each row whose id equals some value in
         * the given list. Removals are collected first and applied after the loop so the list
         * isn't changed while being iterated. Example: rows [placeholder, A, B, C] with
         * languageList [B] leave [placeholder, B].
         */
        private void removeNotUsedLanguages(List<NataLanguage> languageList)
        {
            List<NataLanguageSpinnerItem> del = Lists.newArrayList();

            for (NataLanguageSpinnerItem spinnerItem : this.languageList)
            {
                boolean fnd = false;

                if (spinnerItem != NOT_SELECTED_ITEM)
                {
                    for (NataLanguage current : languageList)
                    {
                        if (spinnerItem.getId().equals(current.getValue()))
                        {
                            fnd = true;
                            break;
                        }
                    }
                }
                else
                {
                    fnd = true;
                }

                if (!fnd)
                {
                    del.add(spinnerItem);
                }
            }

            this.languageList.removeAll(del);
            notifyDataSetChanged();
        }

        /**
         * Removes at most the first row with the given id and notifies the adapter only when a row
         * was actually removed.
         */
        private void removeLanguage(String languageId)
        {
            NataLanguageSpinnerItem e = null;
            for (NataLanguageSpinnerItem spinnerItem : this.languageList)
            {
                if (spinnerItem.getId().equals(languageId))
                {
                    e = spinnerItem;

                    break;
                }
            }

            if (e != null)
            {
                this.languageList.remove(e);
                notifyDataSetChanged();
            }
        }
    }

    private NataLanguageSpinnerAdapter spinnerArrayAdapter;

    public NataLanguageSpinner (Context context, AttributeSet attrs)
    {
        super(context, attrs);

        List<NataLanguageSpinnerItem> list = Lists.newArrayList();
        // Added first, the placeholder sits at position 0 when shown.
        if (this.isShowNotSelected())
        {
            list.add(NOT_SELECTED_ITEM);
        }

        for (NataLanguage current : NataLanguage.values())
        {
            String lanName = current.getDisplay(context.getResources());
            String lanId = current.getValue();

            list.add(new NataLanguageSpinnerItem(lanName, lanId));
        }

        spinnerArrayAdapter = new NataLanguageSpinnerAdapter(this, list);

        setAdapter(spinnerArrayAdapter);
    }

    public void removeNotUsedLanguages(List<NataLanguage> languageList)
    {
        spinnerArrayAdapter.removeNotUsedLanguages(languageList);
    }

    public void removeLanguage(NataLanguage forRemoval)
    {
        spinnerArrayAdapter.removeLanguage(forRemoval.getValue());
    }

    private boolean isNotSelectedItem(Object selectedItem)
    {
        return ((selectedItem instanceof NataLanguageSpinnerItem) && ((NataLanguageSpinnerItem)selectedItem).isNotSelected());
    }

    public boolean selectNotSelected()
    {
        return spinnerArrayAdapter.selectNotSelected();
    }

    /**
     * A null language selects the placeholder only when showNotSelected is set; otherwise the id
     * search runs.
     */
    public boolean selectLanguage(NataLanguage forSelection)
    {
        if ((showNotSelected) && (forSelection == null))
        {
            return selectNotSelected();
        }

        return spinnerArrayAdapter.selectLanguage(forSelection);

    }

    /**
     * Gives null both for the placeholder and when the selected item is not a language row, such
     * as when nothing is selected.
     */
    public NataLanguage getSelectedLanguage()
    {
        Object selectedItem = this.getSelectedItem();

        if (isNotSelectedItem(selectedItem))
        {
            return null;
        }

        if (selectedItem instanceof NataLanguageSpinnerItem)
        {
            return NataLanguage.parseByValue(((NataLanguageSpinnerItem) selectedItem).getId());
        }

        return null;
    }
}
