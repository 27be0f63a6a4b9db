/*
 * Holds nine nullable strings for one cell: id, image, cellImgMd5, text, title, subtitle,
 * cellATnUrl, audio URL and cellATnDest. equals and hashCode both cover all nine fields, so items
 * built from the same data compare equal and hash alike. The list equality in CommonCellMaster
 * relies on this to detect a change in any single field.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import java.io.Serializable;

public class CommonCellItem implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after compatible class changes; changing
     * the value makes earlier serialized items fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 7861609996334103657L;

    private String cellId;
    private String cellImg;
    private String cellImgMd5;
    private String cellText;
    /**
     * The accessors for this field and for cellATnDest spell the middle part Atn, not ATn.
     * Anything that matches by field name sees cellATnUrl rather than the bean name cellAtnUrl.
     */
    private String cellATnUrl;
    private String audioUrl;
    private String cellATnDest;
    private String cellTitle;
    private String cellSubtitle;

    public String getCellId()
    {
        return cellId;
    }

    public void setCellId(String cellId)
    {
        this.cellId = cellId;
    }

    public String getCellImg()
    {
        return cellImg;
    }

    public void setCellImg(String cellImg)
    {
        this.cellImg = cellImg;
    }

    public String getCellImgMd5()
    {
        return cellImgMd5;
    }

    public void setCellImgMd5(String cellImgMd5)
    {
        this.cellImgMd5 = cellImgMd5;
    }

    public String getCellText()
    {
        return cellText;
    }

    public void setCellText(String cellText)
    {
        this.cellText = cellText;
    }

    public String getCellAtnUrl()
    {
        return cellATnUrl;
    }

    public void setCellAtnUrl(String value)
    {
        this.cellATnUrl = value;
    }

    public String getAudioUrl()
    {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl)
    {
        this.audioUrl = audioUrl;
    }

    public String getCellAtnDest()
    {
        return cellATnDest;
    }

    public void setCellAtnDest(String value)
    {
        this.cellATnDest = value;
    }

    public String getCellTitle()
    {
        return cellTitle;
    }

    public void setCellTitle(String cellTitle)
    {
        this.cellTitle = cellTitle;
    }

    public String getCellSubtitle()
    {
        return cellSubtitle;
    }

    public void setCellSubtitle(String cellSubtitle)
    {
        this.cellSubtitle = cellSubtitle;
    }

    /**
     * Prints all nine fields, in an order different from their declaration, with null ones shown
     * as the text null, so the result is never null.
     */
    @Override
    public String toString()
    {
        return "VerticalUiCellItem [Id=" + cellId + ", Img="
                +cellImg+ ", ImgMd5="+cellImgMd5 + ", Text=" + cellText + ", title="+
        cellTitle+", subtitle="+cellSubtitle+", AtnUrl=" + cellATnUrl+ ", audioUrl="+audioUrl +", AtnDest=" + cellATnDest +"]";
    }

    /**
     * The getClass check means an instance of a subclass never equals a CommonCellItem, which
     * keeps the relation symmetric.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        // The cast cannot fail here because the two classes were checked equal just above.
        final CommonCellItem other = (CommonCellItem) obj;

        // Each field is compared with equals on this side; two null fields count as equal, and a
        // null field on only one side yields false.
        if(!TextUtils.equals(cellId, other.cellId))
        {
            return false;
        }

        if(!TextUtils.equals(cellImg, other.cellImg))
        {
            return false;
        }

        if(!TextUtils.equals(cellImgMd5, other.cellImgMd5))
        {
            return false;
        }

        if(!TextUtils.equals(cellText, other.cellText))
        {
            return false;
        }

        if(!TextUtils.equals(cellTitle, other.cellTitle))
        {
            return false;
        }

        if(!TextUtils.equals(cellSubtitle, other.cellSubtitle))
        {
            return false;
        }

        if(!TextUtils.equals(cellATnUrl, other.cellATnUrl))
        {
            return false;
        }

        if(!TextUtils.equals(audioUrl, other.audioUrl))
        {
            return false;
        }

        if(!TextUtils.equals(cellATnDest, other.cellATnDest))
        {
            return false;
        }

        return true;
    }

    /**
     * Must stay in step with equals: the same nine fields, in the same order, each multiplied by
     * 31. A null field contributes 0.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        // Starting from 0, an item whose nine fields are all null hashes to 0. With only cellId
        // set to "a" (hash 97), the result is 97 multiplied by 31 eight more times, wrapping in
        // int arithmetic.
        int result = 0;
        result = prime * result + (cellId == null ? 0 : cellId.hashCode());
        result = prime * result + (cellImg == null ? 0 : cellImg.hashCode());
        result = prime * result + (cellImgMd5 == null ? 0 : cellImgMd5.hashCode());
        result = prime * result + (cellText == null ? 0 : cellText.hashCode());
        result = prime * result + (cellTitle == null ? 0 : cellTitle.hashCode());
        result = prime * result + (cellSubtitle == null ? 0 : cellSubtitle.hashCode());
        result = prime * result + (cellATnUrl == null ? 0 : cellATnUrl.hashCode());
        result = prime * result + (audioUrl == null ? 0 : audioUrl.hashCode());
        result = prime * result + (cellATnDest == null ? 0 : cellATnDest.hashCode());
        return result;
    }
}
