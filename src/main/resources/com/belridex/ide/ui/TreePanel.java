// Sample text for the editor pane of the TreePanel demo.
