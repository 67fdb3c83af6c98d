package com.obtaren.xcli;

public class CommandDetail
{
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
	// Throws if name was never set.
	return "Command: " + name.toString() + " ID: " + id;
    }

    @Override
    public boolean equals(Object obj)
    {
	// Arrays are compared by reference here, so two details with equal but separate arrays are not
	// equal; a null argument or null field throws instead of returning false.
	return this.getClass().equals(obj.getClass()) && ((CommandDetail) obj).id == this.id && name.equals(((CommandDetail) obj).name) && syntax.equals(((CommandDetail) obj).syntax)
		&& description.equals(((CommandDetail) obj).description) && fields.equals(((CommandDetail) obj).fields) && accessControl.equals(((CommandDetail) obj).accessControl)
		&& category.equals(((CommandDetail) obj).category);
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
