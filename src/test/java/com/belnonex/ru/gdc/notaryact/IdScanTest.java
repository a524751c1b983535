package com.belnonex.ru.gdc.notaryact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.belnonex.ru.gdc.notaryact.model.Category;
import com.belnonex.ru.gdc.notaryact.model.Field;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;

import net.wellenix.android.pdf417scanner.PDF417ScanActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.UUID;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app is created on first use, after the base has pointed it at this test's server. */
public class IdScanTest extends AppTestBase {

	private static final String LICENCE = "@\n\u001e\rANSI 636014080001DL00410200DLDAQD1234567\nDCSDOE\nDACJOHN\n"
			+ "DBB01151980\nDAG1 MAIN ST\nDAINEW YORK\nDAJNY\nDAK100010000  \nDBA01152030\r";

	@Test
	public void scanRefusedForInvalidKeyRefetchesKeysOnceAndLeavesFormUnchanged() throws Exception {
		// A device with a camera, so the scanner gets as far as its licence check.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		final AddEntryActivity entry = newEntry().get();
		View signer = recognizeButton(entry);
		while (signer.findViewById(R.id.btnScanQrCode) == null) {
			signer = (View) signer.getParent();
		}
		signer.findViewById(R.id.btnScanQrCode).performClick();

		Intent scan = shadowOf(entry).getNextStartedActivity();
		refuse(entry, scan);
		waitFor(() -> shadowOf(entry).peekNextStartedActivity() != null);
		Intent again = shadowOf(entry).getNextStartedActivity();
		assertEquals(PDF417ScanActivity.class.getName(), again.getComponent().getClassName());
		assertEquals("none", again.getStringExtra(PDF417ScanActivity.EXTRA_LICENSE_KEY));
		refuse(entry, again);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(entry).getNextStartedActivity());

		// Barcode data reaching the form still needs the parser's licence, which it refuses.
		shadowOf(entry).receiveResult(again, Activity.RESULT_OK,
				new Intent().putExtra(PDF417ScanActivity.BARCODE_DATA, LICENCE));
		assertEquals("", signerValue(entry, "signer_first_name"));
		assertEquals("", signerValue(entry, "signer_last_name"));
	}

	@Test
	public void recognitionOfIdPhotoFillsSignerFields() throws Exception {
		final AddEntryActivity entry = newEntry().get();
		final View recognize = recognizeButton(entry);

		// Without an ID type nothing is sent.
		takePhoto(entry, null);
		recognize.performClick();
		waitFor(() -> shadowOf(entry).getDialogById(32) != null);
		AlertDialog noIdType = (AlertDialog) shadowOf(entry).getDialogById(32);
		assertTrue(noIdType.isShowing());
		assertEquals(entry.getString(R.string.exception_RecognizeNotExistDocumentIdType),
				shadowOf(noIdType).getMessage().toString());
		noIdType.dismiss();

		choose(entry, signer(entry), "signer_id_type", 0);
		takePhoto(entry, LICENCE);
		recognize.performClick();
		waitFor(() -> "JOHN".equals(signerValue(entry, "signer_first_name")));
		assertEquals("DOE", signerValue(entry, "signer_last_name"));
		assertEquals("01/15/1980", signerValue(entry, "signer_dob"));
		assertEquals("D1234567", signerValue(entry, "signer_id_number"));
		assertTrue(signerValue(entry, "signer_address").contains("1 MAIN ST"));
	}

	@Test
	public void photoWithoutBarcodeLeavesTheAddressAndTheEntryIntact() throws Exception {
		final AddEntryActivity entry = newEntry().get();
		fillRequired(entry);
		choose(entry, signer(entry), "signer_id_type", 0);
		String address = signerValue(entry, "signer_address");
		takePhoto(entry, null);

		// The server answers with the photo's new name and no data.
		recognizeButton(entry).performClick();
		waitFor(() -> field(signer(entry), "signer_photo").getValue().startsWith("img_"));
		assertEquals(address, signerValue(entry, "signer_address"));
		assertEquals("Ann", signerValue(entry, "signer_first_name"));
		click(entry, R.string.button_save);
		press(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(1, entry.getDbAdapter().getAllEntries().size());
	}

	/** The recognize button of the Signer's ID photo, tagged with the photo field's UUID. */
	private View recognizeButton(AddEntryActivity entry) {
		return entry.findViewById(R.id.pictureRecognize_edit);
	}

	/** The Signer instance the ID photo belongs to. */
	private Category signer(AddEntryActivity entry) {
		return entry.getCategoryByFieldUUID((UUID) recognizeButton(entry).getTag());
	}

	private String signerValue(AddEntryActivity entry, String code) {
		return entry.getFieldViewByUUID(field(signer(entry), code).getUuid()).getValue();
	}

	/** Opens the scanner the entry started and hands its refusal back to the entry. */
	private void refuse(AddEntryActivity entry, Intent scan) {
		Activity scanner = open(PDF417ScanActivity.class, scan);
		assertTrue(scanner.isFinishing());
		assertEquals(PDF417ScanActivity.ERROR_INVALID_LICENSE_KEY, shadowOf(scanner).getResultCode());
		shadowOf(entry).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	/**
	 * Taps the photo field and hands back, as the camera screen does, a photo at the path it was
	 * given, holding a PDF417 barcode of the given text (none for null).
	 */
	private void takePhoto(final AddEntryActivity entry, String barcode) throws Exception {
		final Field photo = field(signer(entry), "signer_photo");
		View picture = (View) recognizeButton(entry).getParent().getParent();
		View tap = picture.findViewById(R.id.picture_text);
		(tap.getVisibility() == View.VISIBLE ? tap : picture.findViewById(R.id.pictureView)).performClick();
		Intent camera = shadowOf(entry).getNextStartedActivity();
		String path = camera.getStringExtra(MediaStore.EXTRA_OUTPUT);
		BufferedImage image = new BufferedImage(900, 500, BufferedImage.TYPE_INT_RGB);
		BitMatrix bits = barcode == null ? new BitMatrix(900, 500)
				: new PDF417Writer().encode(barcode, BarcodeFormat.PDF_417, 900, 500);
		for (int y = 0; y < 500; y++) {
			for (int x = 0; x < 900; x++) {
				boolean dark = x < bits.getWidth() && y < bits.getHeight() && bits.get(x, y);
				image.setRGB(x, y, dark ? 0 : 0xffffff);
			}
		}
		ImageIO.write(image, "jpg", new File(path));
		shadowOf(entry).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, path));
		waitFor(() -> new File(path).getName().equals(photo.getValue()));
	}
}
