/*
 * Robolectric tests of the form screen opened through ActivityFormapi, run against the test API
 * that Screens.server() sets up before each test. Each test opens a form by URL, finds widgets by
 * field name in form._map, fills them through their Android views and taps the "op" submit widget.
 * It then checks the validation dialog text, the JSON the submit widget posted, the reply page's
 * HTML or the toast. Some tests edit the served form schema through ApiServer.data before opening
 * a form, so the next load builds widgets from the changed schema.
 */
package form.generator.drupal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.Session;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import java.util.Arrays;
import java.util.Calendar;

import moscow.business.school.ActivityFormapi;
import moscow.business.school.ActivityMainNew;
import moscow.business.school.R;
import moscow.business.school.Screens;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import school.api.ApiServer;

/** Forms of ActivityFormapi, their widgets, the submit and the reply page. */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {
	/**
	 * SEMINAR is built on this base; EVENT sits on another host, so the event form's URL does not
	 * come from this base.
	 */
	private static final String API = "http://academy.example/api/";
	private static final String SEMINAR = API + "seminar_order.json?seminar_nid=101";
	private static final String EVENT = "http://events.example/api/event_register.json?event_nid=701";

	/**
	 * Runs before every test, so each test starts with the test API answering these URLs.
	 */
	@Before
	public void setUp() throws Exception {
		Screens.server();
	}

	/** The form screen as the seminar, event and tutor pages and the menu row open it. */
	private static FormActivity form(String url) {
		// The form URL travels in the "url" extra; the assert checks that the schema loaded and
		// the widget map exists before any helper looks up a field by name.
		FormActivity form = Screens.open(ActivityFormapi.class, new Intent().putExtra("url", url));
		assertTrue(form._map != null);
		return form;
	}

	/** Types into the input of a textfield, e-mail, textarea or integer widget (after its label). */
	private static void type(FormActivity form, String name, String text) {
		((EditText) form._map.get(name)._layout.getChildAt(1)).setText(text);
	}

	/**
	 * Opens the add dialog, fills its "fio" input and confirms with the dialog's own add button,
	 * which leaves one more row in the list.
	 */
	private static void participant(FormActivity form, String fio) {
		FormMultiplerowType rows = (FormMultiplerowType) form._map.get("participants");
		rows._btn_add.performClick();
		((EditText) rows._dialog_fields_views.get("fio")).setText(fio);
		rows._ad.findViewById(R.id.btn_add).performClick();
	}

	/**
	 * The least the seminar order needs to pass validation: the orderer's name, e-mail and phone,
	 * plus one participant, because an empty participants list is rejected on submit.
	 */
	private static void orderer(FormActivity form) {
		type(form, "name", "Иван Петров");
		type(form, "email", "ivan@example.com");
		type(form, "phone", "+7 900 123-45-67");
		participant(form, "Иван Петров");
	}

	/**
	 * option is the index of the radio button inside the group, counted from 0.
	 */
	private static void click(FormActivity form, String name, int option) {
		((RadioButton) ((FormRadiogroupType) form._map.get(name))._group.getChildAt(option)).performClick();
	}

	/** Taps the submit button and waits for the answer: the reply page's HTML, or null. */
	private static String send(FormActivity form) throws Exception {
		((FormButtonSubmit) form._map.get("op"))._input.performClick();
		// A submit ends either by starting the reply screen or with a toast (a server error or a
		// failed send), so the wait stops at whichever comes first, up to 15 seconds.
		Screens.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null, 15000);
		// No started screen means the toast path; callers then read the toast text themselves.
		if (shadowOf(form).peekNextStartedActivity() == null) {
			return null;
		}
		ActivityFormapiWebview reply = (ActivityFormapiWebview) Screens.next(form);
		// The reply screen renders its HTML in a WebView through loadDataWithBaseURL, so its data
		// is the page text to check.
		return shadowOf(reply.wv).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Client-side validation lists its messages in an alert dialog; this returns the latest
	 * dialog's message.
	 */
	private static String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** What the submit button posted: every key is one body parameter. */
	private static JSONObject posted(FormActivity form) {
		// _data holds the submit widget's body parameters from the last send, so this is read
		// after send.
		return ((FormButtonSubmit) form._map.get("op"))._data;
	}

	/**
	 * The "states" rules hide and show a field by its layout's visibility.
	 */
	private static boolean shown(FormActivity form, String name) {
		return form._map.get(name)._layout.getVisibility() == View.VISIBLE;
	}

	@Test
	public void seminarOrderFromLinkIsSentAndReplyShown() throws Exception {
		// The main screen gets only a deep link carrying the relative form path and query; the
		// test waits until it starts the form screen, which must show the seminar's title.
		Activity main = Screens.open(ActivityMainNew.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("mbs://open/formActivity/seminar_order.json?seminar_nid=101")));
		Screens.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 15000);
		FormActivity form = (FormActivity) Screens.next(main);
		assertEquals("Заявка на семинар «Стратегический менеджмент»", ((TextView) form.findViewById(R.id.activity_title)).getText().toString());
		orderer(form);
		String reply = send(form);
		// The reply greets the orderer by the name typed in orderer() and contains an order number
		// after "№".
		assertTrue(reply, reply.contains("<h2>Спасибо, Иван Петров!</h2><p>Заявка №"));
		assertTrue(reply, reply.contains(" на семинар «Стратегический менеджмент» принята."));
		// A successful send finishes the form screen; after a server error it stays open.
		assertTrue(form.isFinishing());
	}

	@Test
	public void requiredAndEmailMessages() throws Exception {
		FormActivity form = form(API + "consultation.json");
		// After populate with an empty JSON object, the first submit reports both required fields
		// as empty.
		form.populate("{}");
		((FormButtonSubmit) form._map.get("op"))._input.performClick();
		// Messages come one per line, each after a square mark, in the form's field order: name
		// before e-mail.
		assertEquals("■ Поле \"Имя\" обязательно для заполнения.\n■ Поле \"E-mail\" обязательно для заполнения.\n", dialog());
		type(form, "name", "Иван");
		// With the name filled and this address lacking a dotted domain, only the e-mail format
		// message is left.
		type(form, "email", "ivan@example");
		((FormButtonSubmit) form._map.get("op"))._input.performClick();
		assertEquals("■ В поле \"E-mail\" укажите корректный E-mail.\n", dialog());
		// A failed validation never starts the reply screen.
		assertNull(shadowOf(form).peekNextStartedActivity());
	}

	/** A radios left unchosen is named when required and sent empty when not. */
	@Test
	public void unchosenRadios() throws Exception {
		// The served schema of the consultation form's "contact" radios is edited in place;
		// removing its default leaves no option chosen when the form is built.
		JSONObject contact = ApiServer.data("forms").getJSONObject("forms").getJSONObject("consultation").getJSONObject("form").getJSONObject("contact");
		contact.remove("#default_value");
		contact.put("#required", true);
		FormActivity form = form(API + "consultation.json");
		type(form, "name", "Иван");
		type(form, "email", "ivan@example.com");
		((FormButtonSubmit) form._map.get("op"))._input.performClick();
		assertEquals("■ Поле \"Как с вами связаться\" обязательно для заполнения.\n", dialog());

		// The same unchosen radios, now optional, passes validation and is posted as an empty
		// string.
		contact.remove("#required");
		FormActivity optional = form(API + "consultation.json");
		type(optional, "name", "Иван");
		type(optional, "email", "ivan@example.com");
		assertTrue(send(optional).contains("Спасибо, Иван!"));
		assertEquals("", posted(optional).getString("contact"));

		// Even with its options removed the widget's value is an empty string, not null.
		contact.remove("#options");
		assertEquals("", form(API + "consultation.json")._map.get("contact").getValue());
	}

	/** Fields with equal or no weights keep the schema's order and none is lost; fieldsets take hints and nest. */
	@Test
	public void equalAndMissingWeightsAndNestedFieldsets() throws Exception {
		// Email gets a weight and comment, company_name and both row fields lose theirs; the form
		// must keep email right after name, still build the "op" submit and keep fio first in the
		// participant row.
		JSONObject fields = ApiServer.data("forms").getJSONObject("forms").getJSONObject("seminar_order").getJSONObject("form");
		fields.getJSONObject("email").put("#weight", 3);
		fields.getJSONObject("comment").remove("#weight");
		JSONObject company = fields.getJSONObject("company").put("hint", "Для счёта");
		company.getJSONObject("company_name").remove("#weight");
		// A nested fieldset with its own hint and one textfield, which becomes company's third
		// child, as the asserts below expect.
		company.put("address", new JSONObject("{\"#type\":\"fieldset\",\"#title\":\"Адрес\",\"#weight\":3,\"hint\":\"Юридический\","
				+ "\"street\":{\"#type\":\"textfield\",\"#name\":\"street\",\"#title\":\"Улица\",\"#weight\":1}}"));
		JSONObject row = fields.getJSONObject("participants").getJSONObject("#fields_row");
		row.getJSONObject("fio").remove("#weight");
		row.getJSONObject("position").remove("#weight");
		FormActivity form = form(SEMINAR);
		assertEquals(form._widgets.indexOf(form._map.get("name")) + 1, form._widgets.indexOf(form._map.get("email")));
		assertTrue(form._map.containsKey("op"));
		assertEquals(3, form._map.get("company").getChildrens().size());
		// The nested address fieldset at index 2 holds its single street field.
		assertEquals(1, form._map.get("company").getChildrens().get(2).getChildrens().size());
		assertEquals("fio", ((FormMultiplerowType) form._map.get("participants"))._fields_row.get(0).get("#name"));
	}

	@Test
	public void statesShowAndRequireFields() throws Exception {
		FormActivity form = form(API + "consultation.json");
		assertFalse(shown(form, "phone") || shown(form, "topic_other") || shown(form, "callback_date"));
		// Option 1 of "contact" makes the phone field both visible and required.
		click(form, "contact", 1);
		assertTrue(shown(form, "phone") && form._map.get("phone").required());
		((FormSpinner) form._map.get("topic"))._input.setSelection(3);
		// The shown state follows the spinner selection later than the call, so the test waits up
		// to 2 seconds.
		Screens.waitFor(() -> shown(form, "topic_other"), 2000);
		((FormCheckBox) form._map.get("callback"))._input.performClick();
		// Checking the callback box shows callback_date; topic_other is required by now as well.
		assertTrue(shown(form, "callback_date") && form._map.get("topic_other").required());
		type(form, "name", "Иван");
		type(form, "email", "ivan@example.com");
		((FormButtonSubmit) form._map.get("op"))._input.performClick();
		// All three fields that the states made required are reported, in form order.
		assertEquals("■ Поле \"Телефон\" обязательно для заполнения.\n■ Поле \"Ваша тема\" обязательно для заполнения.\n"
				+ "■ Поле \"Когда перезвонить\" обязательно для заполнения.\n", dialog());
		click(form, "contact", 0);
		// Choosing option 0 hides phone and drops its required flag, so a state's effect is undone
		// when its condition stops holding.
		assertFalse(shown(form, "phone") || form._map.get("phone").required());
	}

	@Test
	public void discountChoicesChangePriceAndPostedValues() throws Exception {
		FormActivity form = form(SEMINAR);
		FormAppDiscount discount = (FormAppDiscount) form._map.get("discount");
		TextView price = (TextView) discount._formView.findViewById(R.id.textView2);
		// The price line shows the full price, then the price for the default date and pay date:
		// 45000 falls to 39000.
		assertEquals("Стоимость: 45000 руб. 39000 руб.", price.getText().toString());
		// The container tap opens the discount choices; radio ids 12 in _payDate and 2 and 3 in
		// _dateSelect are the view ids of those options.
		discount._formView.findViewById(R.id.container).performClick();
		((RadioButton) discount._payDate.findViewById(12)).performClick();
		// Another pay date changes the discounted price: 45000 now gives 41500.
		assertEquals("Стоимость: 45000 руб. 41500 руб.", price.getText().toString());
		((RadioButton) discount._dateSelect.findViewById(3)).performClick();
		assertEquals("Стоимость: 45000 руб. 43500 руб.", price.getText().toString());
		((RadioButton) discount._dateSelect.findViewById(2)).performClick();
		assertEquals("Дата: 31 мая – 2 июня 2031", ((TextView) discount._formView.findViewById(R.id.textView1)).getText().toString());
		// Going back to date 2 restores both its label and the 39000 price, so the price is
		// recomputed from the current choices, not only changed per tap.
		assertEquals("Стоимость: 45000 руб. 39000 руб.", price.getText().toString());
		orderer(form);
		participant(form, "Анна Смирнова");
		// orderer() added one participant and this adds a second, so the total is 2 × 39000 =
		// 78000.
		String reply = send(form);
		assertTrue(reply, reply.contains("<p>31 мая – 2 июня 2031, Оплата за месяц до начала</p><p>К оплате: 78000 руб. (2 × 39000)</p>"));
		// The posted date is the chosen option's value "2"; the discount value is posted as a
		// nested JSON object.
		assertEquals("2", posted(form).getString("discount[seminar_date]"));
		assertEquals(21, posted(form).getJSONObject("discount[seminar_discount_value]").getInt("pay_date"));
	}

	/** Without a default date, and for a date without pay dates, the price is still shown and sent. */
	@Test
	public void discountWithoutDefaultDateOrPayDates() throws Exception {
		FormActivity form = form(SEMINAR);
		// A copy of the discount widget's schema with the default date removed and the third pay
		// date option dropped; getWidget builds a separate widget from it.
		JSONObject property = new JSONObject(form._map.get("discount").public_property.toString());
		property.remove("#seminar_date_options_default");
		property.getJSONArray("#pay_date_options").remove(2);
		FormAppDiscount discount = (FormAppDiscount) FormFunctions.getWidget(form, "discount", property, form._map);
		TextView price = (TextView) discount._formView.findViewById(R.id.textView2);
		// Without a default date the label asks for a date instead of showing one.
		assertEquals("Выберите дату", ((TextView) discount._formView.findViewById(R.id.textView1)).getText().toString());
		((RadioButton) discount._dateSelect.findViewById(3)).performClick();
		assertEquals("Стоимость: 45000 руб. 43500 руб.", price.getText().toString());
		// No pay date is chosen here, so the posted pay_date is -1 while the price for date 3 is
		// still shown.
		assertEquals(-1, discount.getData(new JSONObject(), discount).getJSONObject("discount[seminar_discount_value]").getInt("pay_date"));
		((RadioButton) discount._dateSelect.findViewById(2)).performClick();
		assertEquals("Стоимость: 45000 руб. 39000 руб.", price.getText().toString());
	}

	@Test
	public void participantsAddedInDialogAndRemovedFromRows() throws Exception {
		FormActivity form = form(SEMINAR);
		FormMultiplerowType rows = (FormMultiplerowType) form._map.get("participants");
		((FormButtonSubmit) form._map.get("op"))._input.performClick();
		assertTrue(dialog().contains("■ В поле \"Участники\" добавьте, по крайней мере, одну позицию\n"));
		rows._btn_add.performClick();
		// Confirming the dialog with fio empty keeps it open, so no row is added.
		rows._ad.findViewById(R.id.btn_add).performClick();
		assertTrue(rows._ad.isShowing());
		((EditText) rows._dialog_fields_views.get("fio")).setText("Анна");
		rows._ad.findViewById(R.id.btn_add).performClick();
		assertFalse(rows._ad.isShowing());
		participant(form, "Борис");
		assertEquals(2, rows._part_container.getChildCount());
		// Removing the first of two rows renumbers the one left as "#1".
		rows._part_container.getChildAt(0).findViewById(R.id.remove_participant).performClick();
		assertEquals(1, rows._part_container.getChildCount());
		assertEquals("#1", ((TextView) rows._part_container.getChildAt(0).findViewById(R.id.part_number)).getText().toString());
		// The widget's value is a JSON object keyed by row index from "0", rebuilt after a
		// removal, so Борис moves to key "0".
		JSONObject left = new JSONObject(rows.getValue());
		assertEquals(Arrays.asList(1, "Борис"), Arrays.asList(left.length(), left.getJSONObject("0").getString("fio")));
	}

	@Test
	public void datePickerWritesDayMonthYear() throws Exception {
		FormActivity form = form(API + "seminar_order_tutor.json?tutor_nid=201&seminar_nid=101");
		FormDatePicker date = (FormDatePicker) form._map.get("preferred_date");
		// No date is chosen until the picker is confirmed, so the value is empty.
		assertEquals("", date.getValue());
		date._input.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// With no value the picker opens 18 years before the current year.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 18, picker.getDatePicker().getYear());
		// Calendar months count from 0, so month 2 is March and the value below reads 03.03.2026,
		// day, month and year, each part padded.
		picker.updateDate(2026, 2, 3);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's listener runs through the main looper, which must be idled before
		// the value is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("03.03.2026", date.getValue());
		date._input.performClick();
		picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Reopening the picker starts at the stored date instead of the default year.
		assertEquals(Arrays.asList(2026, 2, 3), Arrays.asList(picker.getDatePicker().getYear(), picker.getDatePicker().getMonth(), picker.getDatePicker().getDayOfMonth()));
	}

	@Test
	public void geocoderPickBecomesFourPostedValues() throws Exception {
		FormActivity form = form(EVENT);
		FormAutocomplete city = (FormAutocomplete) form._map.get("city");
		// Typing starts a location search; the loader turns GONE when its suggestions are in
		// _locality.
		city._input.setText("Мос");
		Screens.waitFor(() -> city._loader.getVisibility() == View.GONE, 5000);
		assertEquals(Arrays.asList("Москва (Россия)"), city._locality);
		city._input.setListSelection(0);
		city._input.performCompletion();
		assertEquals("Москва (Россия)", city._selected_text.getText().toString());
		// Picking a suggestion hides the input and shows the choice in _selected_text.
		assertEquals(View.GONE, city._input.getVisibility());
		type(form, "last_name", "Петров");
		type(form, "first_name", "Иван");
		type(form, "email", "ivan@example.com");
		assertTrue(send(form).contains("Иван, вы зарегистрированы!"));
		JSONObject posted = posted(form);
		// One pick is posted as four parameters, city[location] with the full label and city,
		// region and country apart; for Москва the city and region are the same.
		assertEquals(Arrays.asList("Москва (Россия)", "Москва", "Москва", "Россия"), Arrays.asList(posted.getString("city[location]"),
				posted.getString("city[location_city]"), posted.getString("city[location_region]"), posted.getString("city[location_country]")));
	}

	/** A tap in the dropdown filtered by further typing picks that entry, also while the new search runs. */
	@Test
	public void geocoderTapInFilteredDropdown() throws Exception {
		FormAutocomplete city = (FormAutocomplete) form(EVENT)._map.get("city");
		city._input.setText("Са");
		Screens.waitFor(() -> city._loader.getVisibility() == View.GONE, 5000);
		assertEquals(Arrays.asList("Санкт-Петербург (Россия)", "Самара (Россия)"), city._locality);
		// Typing on filters the dropdown to one entry without waiting for the new search to end.
		city._input.setText("Сам");
		Screens.waitFor(() -> city._input.getAdapter().getCount() == 1, 2000);
		city._input.setListSelection(0);
		city._input.performCompletion();
		// Index 0 of the filtered list is Самара, not Санкт-Петербург from the first search, so
		// the pick follows the filtered adapter.
		assertEquals(Arrays.asList("Самара (Россия)", "Самара"), Arrays.asList(city._value.get("location"), city._value.get("city")));
	}

	@Test
	public void serverErrorsShownInToast() throws Exception {
		FormActivity form = form(SEMINAR);
		orderer(form);
		// Option 1 of "payer" shows the company fieldset; its name is left empty, which the client
		// lets through here.
		click(form, "payer", 1);
		assertTrue(shown(form, "company"));
		assertNull(send(form));
		// The server's own error message is shown in a toast, and the form stays open to be
		// corrected.
		assertEquals("Поле «Название компании» обязательно для заполнения.\n", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
	}

	@Test
	public void serverDown() throws Exception {
		// With the API down the form cannot load and shows the try_reload panel; its second child
		// retries the load.
		ApiServer.setDown(true);
		FormActivity form = Screens.open(ActivityFormapi.class, new Intent().putExtra("url", API + "consultation.json"));
		assertTrue(form.findViewById(R.id.try_reload).isShown());
		ApiServer.setDown(false);
		((ViewGroup) form.findViewById(R.id.try_reload)).getChildAt(1).performClick();
		Screens.waitFor(() -> form._map != null, 15000);
		// refresh asks for the update banner again, and the API's version is not the app's
		assertTrue(form.findViewById(R.id.updater_wrapper).isShown());
		type(form, "name", "Иван");
		type(form, "email", "ivan@example.com");
		ApiServer.setDown(true);
		// A failed send gives a generic toast, not a server message, and no reply screen.
		assertNull(send(form));
		assertEquals("Сбой во время отправки формы", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void facebookAndVkFillMappedFieldsOnlyForSignedInUser() throws Exception {
		FormActivity form = form(SEMINAR);
		FormFacebookLogin facebook = (FormFacebookLogin) form._map.get("facebook");
		// With no active Facebook session the tap leaves the button enabled and the widget's value
		// null.
		facebook.facebookLoginButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(facebook.facebookLoginButton.isEnabled() && facebook.facebookLoginButton.isShown());
		assertNull(facebook.getValue());
		JSONObject user = new JSONObject("{\"name\":\"Иван Петров\",\"email\":\"ivan@example.com\",\"location\":{\"name\":\"Москва\"}}");
		// The session answers with this profile; name and e-mail go to their fields and
		// location.name starts a city search.
		Session.setActiveSession(new Session(() -> user));
		try {
			facebook.facebookLoginButton.performClick();
			FormAutocomplete city = (FormAutocomplete) form._map.get("city");
			Screens.waitFor(() -> !city._value.isEmpty(), 5000);
			assertEquals("Иван Петров", form._map.get("name").getValue());
			assertEquals("ivan@example.com", form._map.get("email").getValue());
			assertEquals("Москва", city._value.get("city"));
			assertTrue(facebook.facebookLogoutButton.isShown());
			// After a reset the user's own search waits for a tap.
			city._selected_text.performClick();
			city._input.setText("Са");
			Screens.waitFor(() -> city._loader.getVisibility() == View.GONE, 5000);
			assertTrue(city._value.isEmpty());
		} finally {
			// The session is cleared even when an assert fails, so no later test starts signed in.
			Session.setActiveSession(null);
		}
		// A profile without the mapped path fills nothing in that field.
		FormActivity noLocation = form(SEMINAR);
		JSONObject homeless = new JSONObject("{\"name\":\"Анна Смирнова\",\"email\":\"anna@example.com\"}");
		Session.setActiveSession(new Session(() -> homeless));
		try {
			((FormFacebookLogin) noLocation._map.get("facebook")).facebookLoginButton.performClick();
			Screens.waitFor(() -> !noLocation._map.get("name").getValue().isEmpty(), 5000);
			assertEquals("Анна Смирнова", noLocation._map.get("name").getValue());
			assertEquals("", ((FormAutocomplete) noLocation._map.get("city"))._input.getText().toString());
		} finally {
			Session.setActiveSession(null);
		}

		FormActivity event = form(EVENT);
		FormVkLogin vk = (FormVkLogin) event._map.get("vk");
		vk._layout.findViewById(R.id.vk_login_hint).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Without a VK token the tap shows an access-denied dialog, keeps the button usable and
		// fills no field.
		assertEquals("Access denied: no VK user is signed in", dialog());
		assertTrue(vk._layout.findViewById(R.id.vk_login_hint).isEnabled());
		assertEquals("", event._map.get("first_name").getValue());
		VKAccessToken token = new VKAccessToken();
		token.accessToken = "x";
		token.user = new JSONObject("{\"first_name\":\"Анна\",\"last_name\":\"Смирнова\",\"city\":{\"title\":\"Казань\"}}");
		// A token holding a user profile signs the user in; a form opened after this fills from
		// that profile.
		VKSdk.setAccessToken(token, false);
		try {
			FormActivity signedIn = form(EVENT);
			View button = ((FormVkLogin) signedIn._map.get("vk"))._layout.findViewById(R.id.vk_login_hint);
			button.performClick();
			FormAutocomplete city = (FormAutocomplete) signedIn._map.get("city");
			Screens.waitFor(() -> !city._value.isEmpty(), 5000);
			// VK's city title goes through the same location search, and the stored location is
			// the full label with region and country.
			assertEquals(Arrays.asList("Анна", "Смирнова", "Казань (Республика Татарстан, Россия)"), Arrays.asList(signedIn._map.get("first_name").getValue(),
					signedIn._map.get("last_name").getValue(), city._value.get("location")));
			assertTrue(button.isEnabled());
			// A second tap signs out: the token is cleared and the button stays enabled.
			button.performClick();
			assertTrue(button.isEnabled() && VKSdk.getAccessToken() == null);
		} finally {
			VKSdk.logout();
		}
	}
}
