/*
 * Checks the member dashboard after signing in: the account name, grouped card number, status,
 * balance with its plural word, offer text, expiring bonuses and barcode card. For a frozen
 * account it checks the text shown in place of the balance.
 */
package com.quademex.azs.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.quademex.azs.R;

import org.junit.Test;

public class DashboardTest extends MemberTest {

    @Test
    public void dashboardShowsTheAccountItsOfferExpiringBonusesAndBarcode() {
        signIn("7000000000017", PASSWORD);

        assertEquals("Петров Иван Сергеевич", text(R.id.userTextView));
        // The 13-digit card number is shown in groups of one, four, four and four digits joined by
        // dashes.
        assertEquals("7-0000-0000-0017", text(R.id.cardNumberTextView));
        assertEquals("активна", text(R.id.cardStatusTextView));
        assertEquals("1520.50 баллов", text(R.id.bonusTextView));
        assertTrue(shown(R.id.promotionLayout));
        assertTrue(text(R.id.promotionTextView).contains("Предъявите штрих-код"));

        tap(R.id.exprSoonButton);
        // Tapping the expiring-bonus button hides it and reveals the amount that will expire.
        assertFalse(shown(R.id.exprSoonButton));
        assertTrue(text(R.id.exprBonusDescriptionTextView).endsWith("сгорит бонусов: 120.00"));

        tap(R.id.requestElCardButton);
        assertEquals("Покажите штрих-код кассиру", text(R.id.elCardDescription));
        // The cast to BitmapDrawable and the non-null bitmap require the barcode to have been
        // rendered as an image.
        assertNotNull(((BitmapDrawable) ((ImageView) main.findViewById(R.id.elCardBarCode)).getDrawable()).getBitmap());
    }

    @Test
    public void aFrozenAccountShowsItsTextInsteadOfTheBalanceAndNoElectronicCard() {
        signIn("7000000000109", PASSWORD);

        assertTrue(text(R.id.cardStatusTextView).startsWith("заблокирована\n\nДля разблокировки"));
        assertFalse(shown(R.id.bonusTextView));
        assertEquals("Счёт заморожен!\nОбратитесь на Горячую линию", text(R.id.bonusDescriptionTextView));
        assertFalse(shown(R.id.requestElCardButton));
    }
}
