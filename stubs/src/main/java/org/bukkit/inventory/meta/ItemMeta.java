// Stand-in for Paper's API (not the real server): an item's name, lore and enchantments.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.enchantments.Enchantment;

public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    /**
     * ignoreLevelRestriction is ignored and any level is stored, while Paper rejects a level
     * outside the enchantment's range unless the flag is true.
     */
    public boolean addEnchant(Enchantment e, int level, boolean ignoreLevelRestriction) {
        return !Objects.equals(enchants.put(e, level), level);
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta m = (ItemMeta) super.clone();
            m.enchants = new LinkedHashMap<>(enchants);
            return m;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
