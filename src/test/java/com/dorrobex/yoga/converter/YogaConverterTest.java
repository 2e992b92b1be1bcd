/*
 * Checks YogaConverter's two jobs as plain JUnit, with no Android runtime: parsing style strings
 * into a YogaValue unit plus a float, and mapping integer codes to Yoga enums. The codes are
 * checked for their mapped values, for the fallback given to codes outside each table, and for the
 * round trip between position types and their codes.
 */
package com.dorrobex.yoga.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.YogaPositionType;
import com.facebook.yoga.YogaUnit;
import com.facebook.yoga.YogaWrap;

import org.junit.Test;

public class YogaConverterTest {

    @Test
    public void parsesStyleStrings() {
        assertEquals(YogaUnit.POINT, YogaConverter.parseValue("12").unit);
        // A delta of 0 demands the exact float.
        assertEquals(12f, YogaConverter.parseNumber("12"), 0f);
        assertEquals(YogaUnit.PERCENT, YogaConverter.parseValue("50%").unit);
        assertEquals(50f, YogaConverter.parseNumber("50%"), 0f);
        assertEquals(YogaUnit.AUTO, YogaConverter.parseValue("auto").unit);
        // auto has no number, so parseNumber gives NaN; NaN never equals itself, so isNaN is
        // checked instead of assertEquals.
        assertTrue(Float.isNaN(YogaConverter.parseNumber("auto")));
    }

    @Test
    public void mapsCodes() {
        assertEquals(YogaEdge.LEFT, YogaConverter.toEdge(0));
        // toEdge maps 0 to 7 and sends anything else to ALL, as 8 and 99 show below.
        assertEquals(YogaEdge.VERTICAL, YogaConverter.toEdge(7));
        assertEquals(YogaWrap.WRAP, YogaConverter.toWrap(1));
        assertEquals(YogaWrap.WRAP_REVERSE, YogaConverter.toWrap(2));
        assertEquals(YogaFlexDirection.ROW_REVERSE, YogaConverter.toFlexDirection(1));
        assertEquals(YogaFlexDirection.COLUMN_REVERSE, YogaConverter.toFlexDirection(3));
        assertEquals(YogaPositionType.ABSOLUTE, YogaConverter.toPositionType(2));
        assertEquals(YogaOverflow.SCROLL, YogaConverter.toOverflow(2));
        assertEquals(YogaDisplay.NONE, YogaConverter.toDisplay(1));
        // The three align tables differ: toAlignSelf puts AUTO at -1 and STRETCH at 4,
        // toAlignItems puts AUTO at 5, and toAlignContent puts it at 6.
        assertEquals(YogaAlign.AUTO, YogaConverter.toAlignSelf(-1));
        assertEquals(YogaAlign.STRETCH, YogaConverter.toAlignSelf(4));
        assertEquals(YogaAlign.BASELINE, YogaConverter.toAlignItems(3));
        assertEquals(YogaAlign.AUTO, YogaConverter.toAlignItems(5));
        assertEquals(YogaAlign.SPACE_AROUND, YogaConverter.toAlignContent(4));
        assertEquals(YogaAlign.AUTO, YogaConverter.toAlignContent(6));
        assertEquals(YogaJustify.SPACE_EVENLY, YogaConverter.toJustify(5));
    }

    @Test
    public void unknownCodesFallBack() {
        assertEquals(YogaEdge.ALL, YogaConverter.toEdge(8));
        assertEquals(YogaEdge.ALL, YogaConverter.toEdge(99));
        assertEquals(YogaWrap.NO_WRAP, YogaConverter.toWrap(99));
        // 2 gives COLUMN, while 1 and 3 give the reverse directions.
        assertEquals(YogaFlexDirection.COLUMN, YogaConverter.toFlexDirection(2));
        assertEquals(YogaPositionType.RELATIVE, YogaConverter.toPositionType(99));
        assertEquals(YogaOverflow.VISIBLE, YogaConverter.toOverflow(99));
        assertEquals(YogaDisplay.FLEX, YogaConverter.toDisplay(99));
        // 3 gives FLEX_START for toAlignSelf even though it lies between the mapped codes -1 and
        // 4.
        assertEquals(YogaAlign.FLEX_START, YogaConverter.toAlignSelf(3));
        assertEquals(YogaAlign.FLEX_START, YogaConverter.toAlignItems(99));
        assertEquals(YogaAlign.FLEX_START, YogaConverter.toAlignContent(99));
        assertEquals(YogaJustify.FLEX_START, YogaConverter.toJustify(99));
    }

    @Test
    public void positionTypeToIntInvertsToPositionType() {
        // Codes 0 to 2 must come back unchanged through toPositionType and then positionTypeToInt,
        // so the two tables have to stay in step.
        for (int code = 0; code <= 2; code++) {
            assertEquals(code, YogaConverter.positionTypeToInt(YogaConverter.toPositionType(code)));
        }
    }
}
