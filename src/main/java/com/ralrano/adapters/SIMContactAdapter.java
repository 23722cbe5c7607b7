/*
 * Lists contacts, each with a photo or a letter placeholder, a first-spell section header, a
 * display name and a first phone number. The header of a row is shown only when its first spell
 * differs from that of the row before it. This comparison reads the neighbouring item from the
 * same list that was given to the superclass.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.modules.SIMContact;

import ralrano.core.component.RoundedImageView;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class SIMContactAdapter extends ArrayAdapter<SIMContact> {

	private LayoutInflater mInflater;

	private List<SIMContact> mList;

	public SIMContactAdapter(Context context, List<SIMContact> list) {
		super(context, 0, list);
		mList = list;
		// The inflater is fetched once from the adapter's context and reused for every new row.
		mInflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final SIMContact contact = getItem(position);

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.sim_contact_item, null);
			holder.photo = (RoundedImageView) convertView
					.findViewById(R.id.contact_photo);
			holder.defaultPhoto = (TextView) convertView
					.findViewById(R.id.contact_photo_default);
			holder.firstSpell = (TextView) convertView
					.findViewById(R.id.contact_first_spell);
			holder.displayname = (TextView) convertView
					.findViewById(R.id.contact_displayname);
			holder.phone = (TextView) convertView
					.findViewById(R.id.contact_phone);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Any other failure, such as a contact with no phones, is caught and the row may keep
		// values from its earlier use.
		try {
			Uri photoUri = contact.getPhotoUri();
			// Exactly one of the photo view and the letter placeholder is visible, and each branch
			// sets both so that a reused row never shows both.
			if (photoUri != null) {
				holder.photo.setVisibility(View.VISIBLE);
				holder.defaultPhoto.setVisibility(View.GONE);
				// The stream is read from the contacts provider for the contact's photo URI and
				// decoded into a bitmap on the calling thread.
				InputStream input = ContactsContract.Contacts
						.openContactPhotoInputStream(getContext()
								.getContentResolver(), photoUri);
				Bitmap contactPhoto = BitmapFactory.decodeStream(input);
				holder.photo.setImageBitmap(contactPhoto);
			} else {
				holder.defaultPhoto.setVisibility(View.VISIBLE);
				holder.photo.setVisibility(View.GONE);
				// Shows the upper-cased first character of the name; an empty name shows no
				// letter.
				String namechar = contact.getName().isEmpty() ? "" : contact.getName()
						.substring(0, 1).toUpperCase(Locale.getDefault());
				holder.defaultPhoto.setText(namechar);
			}

			holder.firstSpell.setText(contact.getFirstSpell());

			// Headers appear only at the start of each run of equal spells: for spells A, A, B the
			// rows show the header, hide it, then show it.
			if (position == 0) {
				holder.firstSpell.setVisibility(View.VISIBLE);
			} else {
				// mList is the list passed to the constructor, so position - 1 refers to the item
				// displayed just above.
				String preSpell = mList.get(position - 1).getFirstSpell();
				if (contact.getFirstSpell().equals(preSpell)) {
					holder.firstSpell.setVisibility(View.GONE);
				} else {
					holder.firstSpell.setVisibility(View.VISIBLE);
				}
			}

			holder.displayname.setText(contact.getName());

			// Only the first number in the phone list is shown.
			holder.phone.setText(contact.getPhones().get(0));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	private class ViewHolder {
		RoundedImageView photo;
		TextView defaultPhoto;
		TextView firstSpell;
		TextView displayname;
		TextView phone;
	}

}
