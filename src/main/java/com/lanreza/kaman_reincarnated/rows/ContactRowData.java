/*
 * Holds the teacher user and a background colour for a ContactRow, which is registered by class
 * rather than layout because that row builds its own views.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelUserTeacher;

public class ContactRowData extends Row<ContactRowData> {

    public ModelUserTeacher User;
    /**
     * Opaque black unless the three-argument constructor sets another colour.
     */
    public int Color = 0xFF000000;

    public ContactRowData(final long id, final ModelUserTeacher user) {
        super(id, ContactRow.class);
        User = user;
    }

    public ContactRowData(final long id, final ModelUserTeacher user, final int color) {
        super(id, ContactRow.class);
        User = user;
        Color = color;
    }

    /**
     * Nothing is copied, so an existing row keeps its first user and colour after an update.
     */
    @Override
    public void ApplyUpdatesFromRowData(ContactRowData dataSource) {
    }
}
