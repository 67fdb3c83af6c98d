/*
 * Holds one command's id, name, syntax, description, fields, access-control entries and category,
 * with value equality over all of them and a readable label built from name and id.
 */
package com.obtaren.xcli;

import java.util.Arrays;
import java.util.Objects;

public class CommandDetail
{
    /**
     * Package-private, unlike the protected fields, so subclasses outside com.obtaren.xcli can't
     * read it directly.
     */
    int id;
    protected String name;
    protected String syntax;
    protected String description;
    protected String fields[];
    protected String accessControl[];
    protected String category;

    @Override
    public String toString()
    {
	return "Command: " + name + " ID: " + id;
    }

    @Override
    public boolean equals(Object obj)
    {
	// Arrays are compared by their contents; a null argument or field is compared, not dereferenced.
	return obj != null && this.getClass().equals(obj.getClass()) && ((CommandDetail) obj).id == this.id && Objects.equals(name, ((CommandDetail) obj).name) && Objects.equals(syntax, ((CommandDetail) obj).syntax)
		&& Objects.equals(description, ((CommandDetail) obj).description) && Arrays.equals(fields, ((CommandDetail) obj).fields) && Arrays.equals(accessControl, ((CommandDetail) obj).accessControl)
		&& Objects.equals(category, ((CommandDetail) obj).category);
    }

    @Override
    public int hashCode()
    {
	// Uses only id and name; objects that are equal under equals share both, so equal objects hash
	// alike.
	return Objects.hash(id, name);
    }

    public String getName()
    {
	return name;
    }

    public void setName(String name)
    {
	this.name = name;
    }

    public String getSyntax()
    {
	return syntax;
    }
}
