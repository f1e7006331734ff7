package lime.taxi.key.lib.service.orderservice

/**
 * Order service subtype whose serviceId is always the fixed value 105.
 */
class OrderService5: OrderServiceBase() {
    override val serviceId: Int?
        get() = 105
}
