/*
 * Edits student 1's profile through the app and checks both the server's account record and the
 * screens. The tests cover form fields and picker rows saved and shown again after a restart, an
 * image picked, cropped square, uploaded and displayed, and a parent referrer phone added and then
 * removed. Each test snapshots the account with Student1.keep() before any change. It closes the
 * device and restores the snapshot in finally, so later tests start from the seeded record.
 */
package com.lanreza.kaman_reincarnated.fragments.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import stub.console.Device;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.PHONE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EditProfileTest {

    /**
     * Opens the row's number picker, types the index into its input and confirms with OK.
     */
    private static void pick(Device d, String row, String index) {
        d.tap(row);
        d.type("@numberpicker_input", index);
        d.tap("خب");
    }

    @Test
    public void theEditedProfileIsStoredAndShowsAfterRestart() {
        Device d = Device.start();
        Student1 kept = Student1.keep();
        try {
            Student1.signInAndOpenSettings(d);
            d.tap("تغییر مشخصات");
            d.type("نام", "رضا");
            d.type("نام خانوادگی", "کریمی");
            pick(d, "شهر", "1");
            pick(d, "سال", "3");
            pick(d, "رشته", "1");
            d.scroll(true);
            // One tap on the second exam yields a stored mask of 1|2 = 3, so the first exam's bit
            // is set alongside it.
            d.tap("آزمون ۲");
            d.tap("{fa-check}");
            assertTrue(d.screen().contains("تغییرات ثبت شد!"));
            assertEquals("رضا", Student1.account().firstname);
            assertEquals("کریمی", Student1.account().lastname);
            assertEquals("ری", Student1.account().city);
            assertEquals(1 | 2, Student1.account().studyExams);
            // Year and field are read back from the server instead of hard-coded. Only the year is
            // required to have moved off 1 after picking index 3.
            int year = Student1.account().studyYear, field = Student1.account().studyField;
            assertNotEquals(1, year);

            // After the restart the greeting and form must come from stored data, not from the
            // screens built before.
            d.restart();
            d.tap("خب");
            d.tap("{fa-gear}");
            assertTrue(d.screen().contains("خوش آمدی رضا کریمی"));
            d.tap("تغییر مشخصات");
            String screen = d.screen();
            assertTrue(screen.contains("hint \"نام\" = \"رضا\"") && screen.contains("tappable \"ری\""));
            // Names are run through ArabicShaper before matching, because the screen dump holds
            // the shaped text.
            assertTrue(screen.contains("tappable \"" + ArabicShaper.shape(KamanResources.studyYearName(year)) + "\""));
            assertTrue(screen.contains("tappable \"" + ArabicShaper.shape(KamanResources.studyFieldName(field)) + "\""));
        } finally {
            d.close();
            kept.restore();
        }
    }

    @Test
    public void aPickedImageIsCroppedSquareUploadedAndShown() throws Exception {
        // A 64 by 48 image is not square, so a square upload proves the crop took place.
        File png = File.createTempFile("avatar", ".png");
        BufferedImage red = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) red.setRGB(x, y, 0xC82828);
        ImageIO.write(red, "png", png);
        Device d = Device.start();
        Student1 kept = Student1.keep();
        try {
            Student1.signInAndOpenSettings(d);
            d.tap("تغییر مشخصات");
            d.tap("یک تصویر انتخاب کنید");
            // The chooser intent asks for any image type. answer() then returns the temp file's
            // URI as a successful result.
            assertEquals("image/*", d.pendingIntents().get(0).getType());
            d.answer(true, png.toURI().toString());
            assertTrue(d.screen().contains("== CropImageActivity"));
            d.tap("DONE");
            d.tap("ارسال این تصویر");
            assertTrue(d.screen().contains("تغییرات ثبت شد!"));

            byte[] sent;
            // Avatars are keyed by user id as a long and read under the store's lock.
            synchronized (Student1.store()) { sent = Student1.store().avatars.get(1L); }
            BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(sent));
            assertEquals(uploaded.getWidth(), uploaded.getHeight());
            d.tap("خب");
            // The avatar row must show a bitmap of the uploaded image's exact width and height.
            Bitmap shown = ((BitmapDrawable) ((ImageView) d.find("@nc_upload_avatar_row_avatar")).getDrawable()).getBitmap();
            assertEquals(uploaded.getWidth(), shown.getWidth());
            assertEquals(uploaded.getHeight(), shown.getHeight());
        } finally {
            d.close();
            // restore also removes the uploaded avatar, and the temp file is deleted last.
            kept.restore();
            png.delete();
        }
    }

    @Test
    public void aParentPartnerIsAddedByPhoneAndRemoved() {
        Device d = Device.start();
        Student1 kept = Student1.keep();
        try {
            Student1.signInAndOpenSettings(d);
            d.tap("تغییر مشخصات");
            d.scroll(true);
            // "0935" is too short for a mobile number, so the app shows its invalid-number message
            // and the account keeps no parent partner.
            d.type("@nc_missing_parent_partner_number", "0935");
            d.tap("ثبت شماره معرف");
            assertTrue(d.screen().contains("شماره همراه وارد شده صحیح نیست"));
            assertNull(Student1.account().parentPartner);
            d.tap("خب");
            // A full 11-digit mobile number is accepted and stored as the partner's phone.
            d.type("@nc_missing_parent_partner_number", "09350000000");
            d.tap("ثبت شماره معرف");
            assertEquals("09350000000", Student1.account().parentPartner.phone);
            d.scroll(true);
            assertTrue(d.screen().contains("معرف شما در کمان 09350000000"));
            // Denying the referrer removes it on the server, and the add button shows again.
            d.tap("معرف من این شماره نیست!");
            assertNull(Student1.account().parentPartner);
            d.scroll(true);
            assertTrue(d.screen().contains("@nc_missing_parent_partner_add_btn"));
        } finally {
            d.close();
            kept.restore();
        }
    }
}
